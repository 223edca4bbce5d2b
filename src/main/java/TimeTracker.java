/**
 * Holds a timed event's text and per-slot arrays, and turns a clock reading into the time left.
 * While countingDown is set, formatTime and remainingCentis subtract the time elapsed since
 * startTime from remainingTime. They treat a reading below startTime as wrapped, using modulus
 * 16777215. formatTime renders the result as hh:mm:ss from tenths of a second, and reset drops the
 * text and arrays but keeps the timing fields.
 */
public final class TimeTracker
{
    String title;
    String subtitle;
    byte category;
    int durationTicks;
    short flagsValue;
    byte status;
    boolean paused;
    boolean countingDown;
    boolean expired;
    int remainingTime;
    int startTime;
    byte[] stamps;
    String[] labels;
    byte[] codes;
    String[] hints;
    short[][] grid;
    String[] names;
    byte[] ranks;
    byte[] marks;
    String[] notes;
    
    public TimeTracker()
    {
        this.paused = false;
        this.stamps = null;
        this.labels = null;
        this.codes = null;
        this.hints = null;
        this.grid = (short[][])null;
        this.names = null;
        this.ranks = null;
        this.marks = null;
        this.notes = null;
    }
    
    public final void allocateSlots(final byte b)
    {
        // The four arrays are parallel: one entry per slot, all of length b.
        this.names = new String[b];
        this.ranks = new byte[b];
        this.marks = new byte[b];
        this.notes = new String[b];
    }
    
    /** Same as formatTime. */
    public final String remainingText(int n)
    {
        return this.formatTime(n);
    }
    
    public final String formatTime(int n)
    {
        String s = "";
        final int n2 = 0;
        if (this.countingDown)
        {
            // The elapsed time is the reading minus startTime, taken off the remaining count.
            if (n >= this.startTime)
                n = this.remainingTime - (n - this.startTime);
            else
                n = this.remainingTime - (n + this.startTime) % 16777215;
            // the remaining time is counted in tenths of a second
            if (n >= 10) {
                // For example, 45678 tenths gives 1 hour, 9678 tenths left, 16 minutes, then (9678
                // - 9600) / 10 = 7 seconds, so "01:16:07".
                final int n4 = n / 36000;
                final int n3 = n - n4 * 36000;
                final int n5 = n3 / 600;
                final int n6 = (n3 - n5 * 600) / 10;
                // Each part is padded to two digits; 100 hours or more prints all its digits.
                if (n4 >= 10)
                    s = new StringBuffer().append(s).append(n4).append(":").toString();
                else
                    s = new StringBuffer().append(s).append("0").append(n4).append(":").toString();
                if (n5 >= 10)
                    s = new StringBuffer().append(s).append(n5).append(":").toString();
                else
                    s = new StringBuffer().append(s).append("0").append(n5).append(":").toString();
                if (n6 >= 10)
                    s = new StringBuffer().append(s).append(n6).toString();
                else
                    s = new StringBuffer().append(s).append("0").append(n6).toString();
            }
            else
                s = "00:00:00";
        }
        return s;
    }

    public final int remainingCentis(final int n)
    {
        int result = -1;
        final int n2 = 0;
        if (this.countingDown)
        {
            int remainingTime;
            if (n >= this.startTime)
                remainingTime = this.remainingTime - (n - this.startTime);
            else
                remainingTime = this.remainingTime - (n + this.startTime) % 16777215;
            // Gives the remaining count times 100, or -1 when not counting down.
            result = remainingTime * 100;
        }
        return result;
    }

    public final void reset()
    {
        // The grid, the timing fields and the flags survive a reset.
        this.stamps = null;
        this.labels = null;
        this.title = null;
        this.subtitle = null;
        this.names = null;
        this.ranks = null;
        this.marks = null;
        this.notes = null;
        this.hints = null;
        this.codes = null;
    }
}

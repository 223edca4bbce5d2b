/**
 * Runs the receive loop for a SocketClient on a thread started by the constructor. Each pass
 * receives, stores the current time in the owner's elapsedTime and waits up to 100 ms. Clearing
 * worker ends the loop; any exception sets the client ready, clears worker and closes the client.
 */
final class MessageLoop implements Runnable {
    private Thread worker;
    private SocketClient owner;

    public MessageLoop(SocketClient owner) {
        this.owner = owner;
        this.worker = new Thread(this);
        this.worker.start();
    }

    public final void run() {
        Thread me = Thread.currentThread();
        while (me == worker) {
            try {
                GuiUtil.currentTimeMillis();
                SocketClient.receive(owner);
                SocketClient.getOwner(owner).elapsedTime = GuiUtil.currentTimeMillis();
                synchronized (this) {
                    this.wait(100L);
                }
                Thread.yield();
            } catch (Exception e) {
                System.out.println("[FATAL ERROR]:消息接收线程挂了!");
                owner.state = SocketClient.STATE_READY;
                this.worker = null;
                owner.close2();
                return;
            }
        }

    }
}

/*
 * Builds a form from a byte stream and, when OK or Cancel is pressed, encodes the user's answers
 * into a reply packet for the owning GameProtocol. buildForm reads a header (form id, flag byte,
 * two command labels), then tagged items: info text, multiple-choice group, exclusive choice group
 * or text field, and finally a raw trailer. Each input item is kept in a Hashtable keyed by its id
 * as a decimal string. commandAction writes the result byte, a record count, one record per choice
 * group and per non-empty text field, then the trailer. Bits of the flag byte decide whether each
 * reply is queued and with which argument.
 */
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class OptionForm extends Form implements CommandListener
{
	private short formId = 0;
	/**
	 * Bit 2 enables the OK reply and bit 3 the Cancel reply; bits 0 and 1 are passed as their
	 * arguments.
	 */
	private byte flags;
	private Command okCommand;
	private Command cancelCommand;
	private StringItem infoItem;
	private Hashtable textFields = new Hashtable();
	private Hashtable multiChoices = new Hashtable();
	private Hashtable singleChoices = new Hashtable();
	/**
	 * Reused for every reply and reset at the start of each command.
	 */
	private ByteStream outBuffer = new ByteStream();
	private GameProtocol owner;
	private String okLabel;
	private String cancelLabel;
	int flagA;
	int flagB;
	// How long the form stays queued, in milliseconds (0: until it is answered), and the time shown
	int duration;
	int elapsed;
	/**
	 * Opaque bytes read after the items and copied unchanged to the end of every reply.
	 */
	private byte[] trailer;

	public OptionForm(String title, ByteStream stream, GameProtocol game)
	{
		super(title);
		this.owner = game;
		this.buildForm(stream);
		// A command is added only when its label is non-empty, so a form can lack OK, Cancel or
		// both.
		if (!this.okLabel.equals(""))
		{
			this.addCommand(this.okCommand);
		}

		if (!this.cancelLabel.equals(""))
		{
			this.addCommand(this.cancelCommand);
		}

		this.setCommandListener(this);
	}

	private void buildForm(ByteStream stream)
	{
		this.formId = stream.readShort();
		this.flags = stream.readByte();
		this.okLabel = stream.readString();
		this.okCommand = new Command(this.okLabel, 4, 0);
		this.cancelLabel = stream.readString();
		this.cancelCommand = new Command(this.cancelLabel, 3, 1);
		byte numItems = stream.readByte();
		for (byte i = 0; i < numItems; i++)
		{
			byte itemType;
			// Only tags 0 to 3 build an item; any other tag builds nothing.
			if ((itemType = stream.readByte()) == 0)
			{
				// Only the last info item stays referenced in infoItem; earlier ones remain on the
				// form.
				this.infoItem = new StringItem(" ", stream.readString());
				this.append(this.infoItem);
			} else if (itemType == 1)
			{
				int itemId = stream.readInt();
				String label = stream.readString();

				byte optionCount;
				String[] options = new String[optionCount = stream.readByte()];
				for (byte j = 0; j < optionCount; j++)
				{
					options[j] = stream.readString();
				}

				// MIDP Choice type 2 is MULTIPLE; the group is filed under its id string so the
				// reply can parse the id back.
				ChoiceGroup group = new ChoiceGroup(label, 2, options, null);
				this.multiChoices.put(String.valueOf(itemId), group);
				this.append(group);
			} else if (itemType == 2)
			{
				int itemId = stream.readInt();
				String label = stream.readString();

				byte optionCount;
				String[] options = new String[optionCount = stream.readByte()];
				for (byte j = 0; j < optionCount; j++)
				{
					options[j] = stream.readString();
				}

				// Type 1 is EXCLUSIVE, so at most one option is selected.
				ChoiceGroup group = new ChoiceGroup(label, 1, options, null);
				this.singleChoices.put(String.valueOf(itemId), group);
				this.append(group);
			} else if (itemType == 3)
			{
				int itemId = stream.readInt();
				String label = stream.readString();
				int numericFlags = stream.readInt();
				String initialText = stream.readString();
				byte maxLength = stream.readByte();
				// The int read before the text is passed as the TextField constraints.
				TextField field = new TextField(label, initialText, maxLength, numericFlags);
				this.textFields.put(String.valueOf(itemId), field);
				this.append(field);
			}
		}

		byte trailerLength = stream.readByte();
		this.trailer = new byte[trailerLength];
		for (byte i = 0; i < trailerLength; i++)
		{
			this.trailer[i] = stream.readByte();
		}
	}

	public final void commandAction(Command command, Displayable displayable)
	{
		if (command == this.okCommand || command == this.cancelCommand)
		{
			// Clearing here keeps bytes from an earlier press, such as an OK rejected by the
			// empty-field check, out of this reply.
			this.outBuffer.reset();
			if (command == this.okCommand)
			{
				this.outBuffer.write((byte) 1);
			} else if (command == this.cancelCommand)
			{
				this.outBuffer.write((byte) 0);
			}

			// Empty text fields get no record, so only filled ones are counted.
			int filledCount = 0;
			Enumeration fields = this.textFields.elements();
			while (fields.hasMoreElements())
			{
				if (!((TextField) fields.nextElement()).getString().equals(""))
				{
					++filledCount;
				}
			}

			this.outBuffer.write((byte) (this.multiChoices.size() + this.singleChoices.size() + filledCount));
			Enumeration keys;
			if (this.multiChoices.size() > 0)
			{
				keys = this.multiChoices.keys();
				while (keys.hasMoreElements())
				{
					String choiceId = (String) keys.nextElement();
					ChoiceGroup group = (ChoiceGroup) this.multiChoices.get(choiceId);
					this.outBuffer.write((byte) 1);
					this.outBuffer.write(Integer.parseInt(choiceId));
					boolean[] selected = new boolean[group.size()];
					group.getSelectedFlags(selected);
					int selectedCount = 0;

					for (int j = 0; j < selected.length; ++j)
					{
						if (selected[j])
						{
							++selectedCount;
						}
					}

					// The count comes first, then the index of each checked option: with options 0
					// and 2 of three checked, this writes 2, then 0, then 2.
					this.outBuffer.write(selectedCount);
					for (int j = 0; j < selected.length; ++j)
					{
						if (selected[j])
						{
							this.outBuffer.write(j);
						}
					}
				}
			}

			if (this.singleChoices.size() > 0)
			{
				keys = this.singleChoices.keys();
				while (keys.hasMoreElements())
				{
					String cid = (String) keys.nextElement();
					ChoiceGroup ccg = (ChoiceGroup) this.singleChoices.get(cid);
					this.outBuffer.write((byte) 2);
					this.outBuffer.write(Integer.parseInt(cid));
					// Writes the single selected index, which MIDP reports as -1 when nothing is
					// selected.
					this.outBuffer.write(ccg.getSelectedIndex());
				}
			}

			if (this.textFields.size() > 0)
			{
				keys = this.textFields.keys();
				while (keys.hasMoreElements())
				{
					String tid = (String) keys.nextElement();
					TextField field;
					// On OK an empty field shows an alert for 2500 ms and returns before anything
					// is queued; on Cancel the field is just skipped.
					if ((field = (TextField) this.textFields.get(tid)).getString().equals(""))
					{
						if (command == this.okCommand)
						{
							this.owner.canvas.showAlert(Strings.get((byte) 1, 0), 2500);
							return;
						}
					} else
					{
						this.outBuffer.write((byte) 3);
						this.outBuffer.write(Integer.parseInt(tid));
						this.outBuffer.write(field.getString());
					}
				}
			}

			this.outBuffer.write((byte) this.trailer.length);
			for (int i = 0; i < this.trailer.length; ++i)
			{
				this.outBuffer.write(this.trailer[i]);
			}

			if (command == this.okCommand)
			{
				//确定
				if ((this.flags >> 2 & 1) == 1)
				{
					// With flags 5 (binary 0101), bit 2 is set, so the reply is queued with
					// argument 1.
					this.owner.queuePacketWithArg(this.formId, this.outBuffer.toByteArray(), this.flags & 1);
				}

				// Runs whether or not a reply was queued.
				this.owner.canvas.clearHover();
			} else if (command == this.cancelCommand)
			{
				if ((this.flags >> 3 & 1) == 1)
				{
					// With flags 10 (binary 1010), bit 3 is set and the Cancel reply is queued
					// with argument 1.
					this.owner.queuePacketWithArg(this.formId, this.outBuffer.toByteArray(), this.flags >> 1 & 1);
				}

				this.owner.canvas.clearHover();
			}
		}
	}
}

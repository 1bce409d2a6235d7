/**
 * Reads records from compiled data files.
 */
public final class Script
{
	static byte[][] opcodes;
	static int opcodeCount;
	static int[] vars;

	private byte[] data;
	int pos;
	int[] slots = new int[16];
	long startTime = 0L;
	int timer = 0;
	int[] keyBindings;
	int keyBindingCount;


	/**
	 * Copies the record data out of the raw resource.
	 */
	private Script(byte[] data)
	{
		// There are two bytes of header stuff that we will not use and that
		// we will never reference
		this.data = new byte[data.length - 2];
		// Dropping the two header bytes makes every offset relative to the first record.
		System.arraycopy(data, 2, this.data, 0, this.data.length);
		this.readSlots();
	}


	/**
	 * Opens a resource for reading and returns the stream.
	 */
	static Script load(int num)
	{
		return new Script(Engine.loadResource(num));
	}


	/**
	 * Instructs the reader to move to the next record and load its data.
	 */
	final void next()
	{
		this.pos += this.recordLength();
		this.readSlots();
	}


	/**
	 * Rewinds the reader and skips every record until it finds a record of
	 * type 0 whose first slot matches a given number.
	 */
	final void gotoLabel(int num)
	{
		this.pos = 0;
		while (true)
		{
			if (this.peek() == 0 && (num == this.readRemapped(0)))
			{
				break;
			}
			this.pos += this.recordLength();
		}
		this.readSlots();
	}


	/**
	 * Returns true iff we've reached the end of the data stream.
	 */
	final boolean atEnd()
	{
		return this.pos >= this.data.length;
	}


	/**
	 * Preload the current record into memory.
	 */
	final void readSlots()
	{
		if (this.atEnd())
		{
			return;
		}

		// A record starts with a 2-byte type and a 2-byte remap bitmask. Byte 4 holds the count of
		// present slots, and slot values start at byte 5.
		int p = this.peek();
		int count = slotCount(p);
		for (int i = 0; i < count; i++)
		{
			// Slot 0 of type 52 is never remapped.
			if (p == 52 && i == 0)
			{
				slots[i] = this.readValue(i);
			}
			else
			{
				this.slots[i] = this.readRemapped(i);
			}
		}
	}


	/**
	 * Returns the ID of the next record to be read.
	 */
	final int peek()
	{
		return Engine.readShort(this.data, this.pos) & 0xffff;
	}


	/**
	 * Returns the ID of the record that follows the current one.
	 */
	final int peekOpcode()
	{
		// pos is restored, so peeking does not move the reader.
		int save = this.pos;
		this.pos += this.recordLength();
		int n = this.peek();
		this.pos = save;
		return n;
	}


	/**
	 * Returns the unsigned value of the given slot in the current record.
	 */
	private int readValue(int slot)
	{
		int type = peek();
		// Omitted trailing slots read as the per-type default.
		if (slot >= getCount())
		{
			return defaultValue(type, slot);
		}
		int offset = this.pos + 5;
		for (int i = 0; i < slot; i++)
		{
			offset += slotSize(type, i);
		}
		return Engine.readLittleEndian(this.data, offset, slotSize(type, slot));
	}


	/**
	 * Returns the value of the given slot in the current record, remapped if
	 * necessary.
	 */
	private int readRemapped(int slot)
	{
		int value = this.readValue(slot);
		// Bit `slot` of the mask selects remapping, which limits remapping to slots 0 to 15.
		// Values whose 16-bit signed form is -32757 or below are kept as they are.
		if (((Engine.readLittleEndian(this.data, this.pos + 2, 2) & 1 << slot) != 0)
			&& ((short)value > -32757))
		{
			return vars[value];
		}
		return value;
	}


	/**
	 * Returns the end offset of the current record minus the address of the
	 * current record.
	 */
	final int recordLength()
	{
		int type = this.peek();
		int count;
		// opcodes[type] holds the slot count in [0], the full length in [1] and slot widths from
		// [2]. A full record uses the stored length. A shorter one is 5 header bytes plus the
		// widths of its present slots.
		if ((count = this.getCount()) == slotCount(type))
		{
			// All slots are present, so return the fixed record length
			return opcodes[type][1] & 0xff;
		}

		// Some slots are omitted, so the length is the sum of the present ones
		int offset = this.pos + 5;
		for (int i = 0; i < count; i++)
		{
			offset += slotSize(type, i);
		}
		return offset - this.pos;
	}


	/**
	 * Returns the number of slots in the current record.
	 */
	final int getCount()
	{
		return this.data[this.pos + 4] & 0xff;
	}


	/**
	 * Returns the number of slots in a given record type.
	 */
	static int slotCount(int type)
	{
		return opcodes[type][0] & 0xff;
	}


	/**
	 * Returns a slot entry.
	 */
	private static int slotSize(int type, int slot)
	{
		return opcodes[type][slot + 2] & 0xff;
	}


	/**
	 * Returns the default empty value of a given slot on a given record.
	 */
	static int defaultValue(int recordType, int slot)
	{
		if (recordType == 40)
		{
			if (slot == 6)
			{
				return 0x00ff;
			}
			else if (slot == 9)
			{
				return 240;
			}
			else if (slot == 10)
			{
				return 320;
			}
		}
		if (recordType == 18 ||
			(recordType == 46 && slot == 3) ||
			(recordType == 47 && slot == 0) ||
			(recordType == 48 && slot == 0) ||
			(recordType == 36 && slot == 0) ||
			(recordType == 31 && slot == 0) ||
			(recordType == 32 && slot == 0) ||
			recordType == 39)
		{
			return 0x0FFF;
		}
		if ((recordType == 11 && slot == 0) ||
			(recordType == 13 && slot == 0))
		{
			return -1;
		}
		if (recordType == 46)
		{
			if (slot == 4)
			{
				return -32768;
			}
			else if (slot == 5)
			{
				return -32768;
			}
			else if (slot == 6)
			{
				return 32767;
			}
			else if (slot == 7)
			{
				return 32767;
			}
		}
		if (recordType == 43 && slot == 8)
		{
			return 0x00FF;
		}
		if (recordType == 28)
		{
			return 65534;
		}
		if (recordType == 30)
		{
			return 1;
		}
		if (recordType == 68 && (slot == 4 || slot == 5))
		{
			return 1;
		}
		if (recordType == 67 && slot == 4)
		{
			return 0x00ff;
		}
		return 0;
	}
}

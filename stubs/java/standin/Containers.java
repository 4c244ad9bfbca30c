/*
 * Stand-in written for this project: the RFC container codec of the stand-in backend system
 * (it stands in for the container handling of a real backend; wire.md 2.4).
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes RFC containers: id u16 BE, length u16 BE (0xFFFF: a u32 BE length follows),
 * data, id u16 BE again.
 */
public final class Containers
{
	/** Code page 1100 is read and written as ISO-8859-1. */
	static final Charset CP1100 = StandardCharsets.ISO_8859_1;

	private Containers()
	{
	}

	/** One container. */
	public static final class Item
	{
		public final int id;
		public final byte[] data;

		Item(int id, byte[] data)
		{
			this.id = id;
			this.data = data;
		}
	}

	/**
	 * Parses containers from buf[off, off+len) up to and including the end container 65535.
	 * Throws IllegalArgumentException on a broken stream.
	 */
	public static List<Item> parse(byte[] buf, int off, int len)
	{
		List<Item> items = new ArrayList<Item>();
		int p = off, end = off + len;
		while (p + 4 <= end) {
			int id = u16(buf, p);
			long l = u16(buf, p + 2);
			p += 4;
			if (l == 0xFFFF) {
				l = u32(buf, p) & 0xFFFFFFFFL;
				p += 4;
			}
			if (p + l + 2 > end)
				throw new IllegalArgumentException("container " + id + " runs past the end of the data");
			byte[] data = new byte[(int) l];
			System.arraycopy(buf, p, data, 0, (int) l);
			p += (int) l;
			if (u16(buf, p) != id)
				throw new IllegalArgumentException("container " + id + " has a wrong end id " + u16(buf, p));
			p += 2;
			items.add(new Item(id, data));
			if (id == 65535)
				break;
		}
		return items;
	}

	static int u16(byte[] b, int p)
	{
		return ((b[p] & 0xFF) << 8) | (b[p + 1] & 0xFF);
	}

	static int u32(byte[] b, int p)
	{
		return ((b[p] & 0xFF) << 24) | ((b[p + 1] & 0xFF) << 16) | ((b[p + 2] & 0xFF) << 8) | (b[p + 3] & 0xFF);
	}

	static byte[] int4(int v)
	{
		return new byte[] {(byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v};
	}

	/** Decodes a string container: UTF-16BE when uc, else code page 1100; trailing blanks stay. */
	public static String str(byte[] data, boolean uc)
	{
		return new String(data, uc ? StandardCharsets.UTF_16BE : CP1100);
	}

	/** Encodes a string for a container or a CHAR field. */
	public static byte[] bytes(String s, boolean uc)
	{
		return s.getBytes(uc ? StandardCharsets.UTF_16BE : CP1100);
	}

	/**
	 * Scrambles or unscrambles data in place, as the project's RfcUtilities.ab_scramble does with
	 * its key table of zeros.
	 */
	static void scramble(byte[] data, int off, int len, long key)
	{
		for (int i = 0; i < len; i++) {
			short keyvalue = 0;
			keyvalue ^= key * i * i - i;
			data[off + i] ^= keyvalue;
		}
	}

	/** Unscrambles a 279 or 516 container: a 4-byte BE key, then the scrambled data. */
	public static byte[] unscramble(byte[] data)
	{
		if (data.length < 4)
			return new byte[0];
		byte[] out = new byte[data.length - 4];
		System.arraycopy(data, 4, out, 0, out.length);
		scramble(out, 0, out.length, u32(data, 0));
		return out;
	}

	/** Builds a container stream. */
	public static final class Writer
	{
		private final ByteArrayOutputStream out = new ByteArrayOutputStream();
		/** Strings are written in UTF-16BE when true, else in code page 1100. */
		public final boolean uc;

		public Writer(boolean uc)
		{
			this.uc = uc;
		}

		public Writer put(int id)
		{
			return put(id, new byte[0]);
		}

		public Writer put(int id, byte[] data)
		{
			out.write(id >>> 8);
			out.write(id);
			if (data.length >= 0xFFFF) {
				out.write(0xFF);
				out.write(0xFF);
				out.write(int4(data.length), 0, 4);
			}
			else {
				out.write(data.length >>> 8);
				out.write(data.length);
			}
			out.write(data, 0, data.length);
			out.write(id >>> 8);
			out.write(id);
			return this;
		}

		/** Appends already encoded containers. */
		public Writer putRaw(byte[] containers)
		{
			out.write(containers, 0, containers.length);
			return this;
		}

		public Writer putString(int id, String s)
		{
			return put(id, bytes(s, uc));
		}

		public Writer putInt(int id, int v)
		{
			return put(id, int4(v));
		}

		public int size()
		{
			return out.size();
		}

		public byte[] toBytes()
		{
			return out.toByteArray();
		}
	}
}

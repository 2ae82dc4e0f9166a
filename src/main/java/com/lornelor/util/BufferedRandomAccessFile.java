/*
 * Adds a positional, buffered single-byte read to RandomAccessFile. read(long) refills an
 * 8192-byte buffer starting at the requested position whenever that position falls outside it,
 * using channel reads that leave the file pointer alone. Array writes clear the buffer so the next
 * read goes back to the file.
 */
package com.lornelor.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

/**
 * 带读缓冲的随机访问文件：read(long pos)按绝对位置读一个字节，不移动文件指针，
 * 读取经过一块缓冲区。写字节数组直接写入文件并使缓冲失效，所以之后的读取、length()都能看到写入的内容。
 */
public class BufferedRandomAccessFile extends RandomAccessFile {

	private static final int BUFFER_SIZE = 8192;

	private final byte[] buffer = new byte[BUFFER_SIZE];

	/** 缓冲区对应的文件起始位置 */
	private long bufferStart = 0;

	/** 缓冲区中的有效字节数，0表示缓冲无效 */
	private int bufferLength = 0;

	public BufferedRandomAccessFile(File file, String mode) throws FileNotFoundException {
		super(file, mode);
	}

	/**
	 * 读取指定位置的一个字节，不改变文件指针。
	 * @return 该位置的字节；位置超出文件尾（或为负）时返回-1
	 */
	public byte read(long pos) throws IOException {
		if (pos < 0) {
			return -1;
		}
		// A miss refills from pos itself; e.g. reading 10000 after a buffer covering 0 to 8191
		// reloads from byte 10000 onward.
		if (bufferLength <= 0 || pos < bufferStart || pos >= bufferStart + bufferLength) {
			bufferLength = 0;
			bufferStart = pos;
			ByteBuffer bb = ByteBuffer.wrap(buffer);
			while (bb.hasRemaining()) {
				// Positional channel reads loop until the buffer is full or end of file returns
				// -1.
				int n = getChannel().read(bb, bufferStart + bb.position());
				if (n < 0) {
					break;
				}
			}
			bufferLength = bb.position();
			// No bytes read means pos is at or past the end of the file.
			if (bufferLength <= 0) {
				return -1;
			}
		}
		// The offset is below bufferLength, at most 8192, so it fits in an int.
		return buffer[(int) (pos - bufferStart)];
	}

	@Override
	public void write(byte[] b) throws IOException {
		bufferLength = 0;
		super.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		bufferLength = 0;
		super.write(b, off, len);
	}
}

/*
 * Holds one file-list entry: a URI, a directory and a file name, each trimmed, with the URI and
 * file name also kept as bytes in the platform default charset along with their byte counts. A
 * null argument leaves its field null and its length zero.
 */
package com.lornelor.filter;

/**
 * 文件列表信息对象
 */
public class ListInfo
{

	private String uri;
	private String fileName;
	private String dir;
	private byte[] uriBytes;
	private byte[] fileNameBytes;
	private int uriLength;
	private int fileNameLength;

	public ListInfo(String uri, String dir, String fileName)
	{
		if (uri != null)
		{
			this.uri = uri.trim();
			uriBytes = this.uri.getBytes();
			uriLength = uriBytes.length;
		}
		if (dir != null) this.dir = dir.trim();
		if (fileName != null)
		{
			this.fileName = fileName.trim();
			fileNameBytes = this.fileName.getBytes();
			fileNameLength = fileNameBytes.length;
		}
	}

	public String getURI()
	{
		return uri;
	}

	public String getDir()
	{
		return dir;
	}

	public String getFileName()
	{
		return fileName;
	}

	public byte[] getURIByte()
	{
		return uriBytes;
	}

	public byte[] getFileNameByte()
	{
		return fileNameBytes;
	}

	/**
	 * Indexes the stored array directly, so p must be below getURILength() and the URI must not
	 * have been null.
	 */
	public byte getURIByte(int p)
	{
		return uriBytes[p];
	}

	public int getURILength()
	{
		return uriLength;
	}

	public byte getFileNameByte(int p)
	{
		return fileNameBytes[p];
	}

	public int getFileNameLength()
	{
		return fileNameLength;
	}
}

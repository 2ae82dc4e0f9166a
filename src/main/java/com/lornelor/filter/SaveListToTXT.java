/*
 * Merges a list of ListInfo records into list.txt, a text file of "URI fileName" lines joined by
 * CRLF that the binary search treats as ordered by URI. saveList sorts the records, opens the file
 * in the first record's directory and waits for an exclusive FileChannel lock. It then either
 * writes every record when the file is new or empty, or, for each record in turn, binary-searches
 * the file for a line with the same URI. A matching line with a different name is rewritten in
 * place when the old name's room allows, padded with spaces. Otherwise the line and everything
 * after it are shifted, and a missing URI is inserted at its place by shifting the file tail. The
 * remaining members are simple accessors and empty stubs.
 */
package com.lornelor.filter;

import com.lornelor.util.BufferedRandomAccessFile;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SaveListToTXT implements SaveList{
	private static Logger logger = LoggerFactory.getLogger(SaveListToTXT.class);
	private String appName;
	/**
	 * Caps the byte array used to move a file tail in one read and write; when the tail plus the
	 * new line reach it, the tail is moved in chunks of maxLength minus the new line's length.
	 */
	private final int maxLength = 2147481647;
	private String errorMessage;
	
	public SaveListToTXT(){
		
	}
	/**
	 * Returns an empty string rather than null when no message has been stored.
	 */
	public String getErrorMessage() {
		if (this.errorMessage == null)
			return "";
		return this.errorMessage;
	}
	public void setAppName(String appName){this.appName=appName;}
	public String getAppName(){return this.appName;}
	
	// 空方法，不用关心
	public void addProviderName(String strProviderName) {}
	public int removeProviderName() {return 0;}

	/**
	 * 按规则保存（生成）列表文件
	 * @param saveList 要保存的列表
	 * @return 成功返回true，异常返回false
	 */
	@SuppressWarnings({"rawtypes","unchecked"})
	public boolean saveList(List saveList) {
		// Declared before the try so the finally block can release the lock and close the file
		// whichever path is taken.
		BufferedRandomAccessFile raf = null;
    	FileLock fl = null;
    	boolean blnIsNewFile = false;
		// A null or empty list returns false before the file is touched, so no lock is taken.
		if (saveList == null || saveList.size() <= 0) return false;
		try{
			// 排序
			saveList = SaveListThread.sort(saveList, saveList.size(), false);
			int wholeSize = saveList.size();
			int modifyCount = 0;
			int newAddCount = 0;

			// 打开文件
			ListInfo listInfo = (ListInfo) saveList.get(0);
			// Only the first record's directory names the file, and getDir() is joined to list.txt
			// with nothing between, so it must end with a separator.
			String listFileName = listInfo.getDir() + "list.txt";
			File listFile = new File(listFileName);
			if (!listFile.exists()) {
				try {
					listFile.createNewFile();  // 创建文件
				} catch (IOException e) {
					logger.error("创建文件失败：" + listInfo.getDir() + "list.txt", e);
				}
				// An absent or zero-length file takes the bulk-write branch, which needs no
				// search.
				blnIsNewFile = true;
			}else if (listFile.length() == 0) {
				blnIsNewFile = true;
			}
			raf = new BufferedRandomAccessFile(listFile, "rw");
			FileChannel fc = raf.getChannel();
			// 得到锁，在尝试互斥访问列表文件
			while (true) {
	    		// tryLock returns null while another process holds a lock on the file, so this
	    		// waits without limit, one second per try; a lock already held in this JVM makes
	    		// tryLock throw OverlappingFileLockException instead, which reaches the outer
	    		// catch and returns false.
	    		fl = fc.tryLock();
	    		if (fl == null || fl.isValid() == false) {
	    			logger.info("有其他线程列表文件，等待1秒");
	    			Thread.sleep(1000);
					continue;
	    		}
	    		break;
			}
			long startTime = System.currentTimeMillis();

			// 如果文件不存在，或者长度为0，按升序写入新文件结束。
			if (blnIsNewFile == false) {
				// Kept outside the inner try so the catch can log how far processing got.
				long cursor = 0;
				try {
					// currentEnd tracks the file length as it grows; searchEnd is the exclusive
					// upper bound of the search and currentStart its lower bound, which is not
					// reset between records, so each record is only searched for at or after where
					// the previous one ended.
					long currentEnd = raf.length();
					long searchEnd = currentEnd;
					long currentStart = 0, middle = 0;
					while (saveList.size() > 0) {
						ListInfo tmpListInfo = (ListInfo) saveList.get(0);
						// Records are taken from the head, so the sorted list is consumed as the
						// loop runs.
						saveList.remove(0);
						
						// 查和的逻辑使用二分法，文件尾部的一点信息可能会做为一个小块出现，需要加以注意。
						
						cursor = currentStart;
						boolean isUUIDSame = false;
						boolean isFileNameSame = false;
						boolean doBacktrace = false;
						byte c = 0;

						// 在文件中查找此UUID的记录
						while (currentStart < searchEnd) {

							// 切最中间位置
							middle = currentStart + (searchEnd - currentStart) / 2;

							// 偏移到一个位置
							if (middle - 100 > 0)
								raf.seek(middle - 100);
							else
								raf.seek(0);

							// 向文件头直到\r\n
							c = raf.read(middle);
							// middle moves back to the CR or LF ending the previous line, or to -1
							// on the first line, then forward past CR and LF, landing on the first
							// byte of the probed line. Example: the file "a x" CRLF "b y" CRLF "c
							// z" has 13 bytes; the first probe 6 walks back to the LF at 4 and
							// forward to 5, the start of "b y".
							for (; ; ) {
								if (c == 13 || c == 10)
									break;
								middle--;
								if (middle < 0)
									break;
								c = raf.read(middle);
							}
							if (middle < 0)
								middle = 0;

							// 向文件尾跳过\r\n
							if (middle < searchEnd) {
								c = raf.read(middle);
								for (;;) {
									if (c != 13 && c != 10) {
										break;
									}
									middle++;
									if (middle >= searchEnd)
										break;
									c = raf.read(middle);
								}
							} else {
								// Reached only when middle is not below searchEnd; the line at
								// currentStart is tried instead.
								middle = currentStart;
							}

							// 开始新行
							//
							// 匹配过程。  :>
							//
							cursor = middle;
							isFileNameSame = false;
							isUUIDSame = false;
							
							boolean uriEqual = true, fileNameEqual = false, lineEnd = false;
							int uriIndex = 0, fileNameIndex = 0;
							
							// Each byte is compared against the record: first the URI from the
							// line start, then, once the URI and the space after it match, the
							// file name. Bytes compare as signed Java bytes, so 0x80 and up order
							// below ASCII.
							for (; lineEnd == false && cursor < currentEnd; cursor++) {
								// 取当前位置的字符
								c = raf.read(cursor);
								switch (c) {
									// As a switch label 0xFFFFFFFF is the int -1, which a data
									// byte 0xFF also equals after widening, so such a byte ends
									// the line too.
									case 0xFFFFFFFF: // 文件尾
									case 10: // 行尾
										lineEnd = true;
										break;
									case 13: // 换行，新的行
										lineEnd = true;
										break;
									default:
										if (uriEqual) // 匹配URI
										{
											if (tmpListInfo.getURIByte(uriIndex) != c) {
												// 判断向前或向后
												doBacktrace = c > tmpListInfo.getURIByte(uriIndex);
												uriEqual = false;
												break;
											}
											// Once the whole URI has matched, the next byte must
											// be a space; any other byte means this line's URI
											// merely starts with the record's URI and sorts after
											// it.
											if (tmpListInfo.getURILength() == uriIndex + 1) {
												uriEqual = false;

												// URI后紧跟空格
												if (raf.read(cursor + 1) != 32) // 不是空格，十六进制20
												{
													doBacktrace = true;
													break;
												}

												// 向前推进一个字节，开始比较文件名
												isUUIDSame = fileNameEqual = true;
												cursor += 1;
											}
											uriIndex++;
										} else if (fileNameEqual) {
											if (tmpListInfo.getFileNameByte(fileNameIndex) == c) {
												fileNameIndex++;
											} else {
												fileNameEqual = false;
											}
											
											// The name matches only if followed by CR, LF, a space
											// left as padding by an in-place update, or the end of
											// the file; a longer name in the file is a mismatch.
											if (fileNameIndex >= tmpListInfo.getFileNameLength()) {
												fileNameEqual = false;
	
												// 向前推进一个字节
												if (cursor + 1 < currentEnd) {
													c = raf.read(cursor + 1);
													cursor += 1;
													if (c == 13 || c == 10 || c == 32) {
														isFileNameSame = true;
													}
												} else {
													isFileNameSame = true;
												}
											}
										}
										break;
								}
								// Scanning stops once URI and name both match, or once neither
								// comparison is still running, which covers any mismatch and a
								// fully checked name.
								if (isUUIDSame && isFileNameSame || uriEqual == false && fileNameEqual == false)
									break;
							}

							// A URI match ends the search with middle at the line start and cursor
							// past the compared bytes; the name only decides whether the line is
							// rewritten.
							if (isUUIDSame)
								break;
							// The record sorts before this line, so the upper bound drops to the
							// line start.
							if (doBacktrace) {
								if (middle < searchEnd) {
									searchEnd = middle;
									continue;
								}
								break;
							}
							// The record sorts after this line, so the lower bound rises to it.
							if (middle > currentStart) {
								currentStart = middle;
								continue;
							}

							// 跳到下一行
							c = raf.read(middle);
							// When middle already equals currentStart the probe cannot raise the
							// bound, so it steps past this line and its break; reaching the end
							// means the record belongs after the last line.
							for (;;) {
								if (c == 13 || c == 10)
									break;
								middle++;
								if (middle >= currentEnd)
									break;
								c = raf.read(middle);
							}
							if (middle >= currentEnd)
								break;
							c = raf.read(middle);
							for (;;) {
								if (c != 13 && c != 10)
									break;
								middle++;
								if (middle >= currentEnd)
									break;
								c = raf.read(middle);
							}
							currentStart = middle;
						}
						
						// URI一样且文件名不一样，需要更新文件名
						if (isUUIDSame && isFileNameSame == false) {
							modifyCount++;

							// 向文件尾查找文件名的结束位置
							long fnEnd = cursor < currentEnd ? Math.max(cursor - 1, middle + tmpListInfo.getURILength() + 1) : cursor;
							for (; fnEnd < currentEnd; fnEnd++) {
								c = raf.read(fnEnd);
								if (c == 13 || c == 10) {
									break;
								}
							}
							if (fnEnd >= currentEnd) {
								fnEnd--;
							} else {
								c = raf.read(fnEnd);
								if (c == 13 || c == 10 || c == 32) {
									fnEnd--;
								}
							}

							// 原记录中可写文件名的长度
							long fnSpace = fnEnd - middle - tmpListInfo.getURILength();
							// Room runs from the line start to the last byte before the line break,
							// so padding left by an earlier in-place update counts. Example: a line
							// at 100 with a 3-byte URI, a space at 103 and name "xy" at 104-105
							// gives fnEnd 105 and fnSpace 105-100-3 = 2.
							if (fnSpace >= tmpListInfo.getFileNameLength()) // 新文件名够写，原位写入
							{
								// The new name is copied and the rest of the old room filled with
								// spaces, so the line keeps its length and nothing after it moves.
								byte[] tmpbs = new byte[(int) fnSpace];
								System.arraycopy(tmpListInfo.getFileNameByte(), 0, tmpbs, 0, tmpListInfo.getFileNameLength());
								int _copyI = tmpListInfo.getFileNameLength();
								
								// 多余部分用空格填充
								for (; _copyI < fnSpace; _copyI++) {
									tmpbs[_copyI] = (byte)' ';
								}
								
								raf.seek(middle + tmpListInfo.getURILength() + 1);
								raf.write(tmpbs, 0, tmpbs.length);
								// The next search starts at this line's break.
								currentStart = middle + tmpListInfo.getURILength() + 1 + tmpbs.length;
							} else {
								// 查找正确的UUID行偏移
								if (cursor < currentEnd) {
									// cursor moves to this line's CR or LF, so the tail read below
									// starts with the break that will follow the new text.
									c = raf.read(cursor);
									for (;;) {
										if (c == 13 || c == 10) {
											break;
										}
										cursor++;
										if (cursor >= currentEnd)
											break;
										c = raf.read(cursor);
									}
								} else {
									cursor = currentEnd;
								}

								// 准备要写入的内容和位置，一次性写入。
								byte[] tmpbs;
								// 是否有前导换行符
								if (middle > 0L) {
									// With a line before it the new text carries a leading CRLF;
									// on the first line it carries a trailing CRLF instead.
									tmpbs = ("\r\n" + tmpListInfo.getURI() + " " + tmpListInfo.getFileName()).getBytes();
								} else {
									tmpbs = (tmpListInfo.getURI() + " " + tmpListInfo.getFileName() + "\r\n").getBytes();
								}

								// 读后面的内容，然后将后面的内容和新写入的数据拼接
								long cl = (currentEnd - cursor);
								// 如果总量没有超过maxLength个字节，那么一次性读取读写，否则逐块读取
								if (cl + tmpbs.length < maxLength) 
								{
									// The tail plus the new line fit in one array, written in one
									// go at middle. Trailing CR, LF and spaces are trimmed first,
									// so the file ends without a line break. The tail starts with
									// this line's own break and middle follows the previous one,
									// so the CRLF of tmpbs is left out.
									int lineLen = tmpbs.length - 2;
									byte[] buf = new byte[(int)(cl + lineLen)];

									// 写入初始数据，后续读取可以直接写出来。
									System.arraycopy(tmpbs, middle > 0L ? 2 : 0, buf, 0, lineLen);

									// 一次性读取缓冲区
									raf.seek(cursor);
									// The tail is read after the line bytes, then buflen walks
									// back from the last byte past CR, LF and spaces.
									int buflen = raf.read(buf, lineLen, buf.length - lineLen) + lineLen;
									
									// 清理文件尾的换行符
									--buflen;
									for (; buflen >= 0; --buflen) {
										if (buf[buflen] == 13 || buf[buflen] == 10 || buf[buflen] == 32 ) {
											continue;
										} else {
											break;
										}
									}

									// 一次性写入
									raf.seek(middle);
									raf.write(buf, 0, buflen + 1);
									// cursor below then ends at this line's end.
									middle -= 2;
								} 
								
								// 逐块读取，交叉写入，一定要算出来回顾一下，不然容易写径了。  :)
								else 
								{
									// Chunks are read from the end backwards and each is written
									// name length minus fnSpace bytes further on, the growth of
									// the line, so every chunk is read before moved data can cover
									// it.
									byte[] buf = new byte[maxLength - tmpbs.length];
									long readPoint = currentEnd;
									int buflen;
									
									for (; cl > 0; cl -= buflen) {
										
										// 移至读点
										if (cl > buf.length)
											raf.seek(readPoint - buf.length);
										else
											raf.seek(readPoint - cl);

										// 读取读点到写点
										buflen = raf.read(buf, 0, (int)(cl > buf.length ? buf.length : cl));
										
										// 移至写点
										readPoint -= buflen;
										raf.seek(readPoint - fnSpace + tmpListInfo.getFileNameLength());
										
										// 条件具备，可以写入一块
										raf.write(buf, 0, buflen);
									}
									
									// 写入更新信息
									// 前一条记录的文件尾写入换行
									if (middle > 0L) {
										byte lastCursorByte = 0;
										// middle walks back over the previous line's CR and LF to
										// just after its last content byte, so the CRLF at the
										// start of tmpbs replaces the old break.
										while (--middle >= 0){
											lastCursorByte = raf.read(middle);
											if (lastCursorByte == 13 || lastCursorByte == 10) continue;
											break;
										}										
										if (lastCursorByte != 13 && lastCursorByte != 10) ++middle;
										
										// 一次性写入
										raf.seek(middle);
										raf.write(tmpbs, 0, tmpbs.length);
									} else {
										raf.seek(0);
										raf.write(tmpbs, 0, tmpbs.length);
									}
								}
								// cursor becomes the end of the rewritten line, and the length is
								// read again because the tail has moved.
								cursor = middle + tmpbs.length;
								currentEnd = raf.length();

								currentStart = cursor;
							}
						} else if (isUUIDSame == false) {
							// 新增1条记录
							newAddCount++;

							// 查找正确的UUID行偏移 -- 向前查找
							if (doBacktrace) {
								// The record sorts before the line at cursor, so cursor walks back
								// to the break ending the previous line, or to -1 when there is
								// none.
								if (cursor >= 0) {
									c = raf.read(cursor);
									for (;;) {
										if (c == 13 || c == 10) {
											break;
										}
										cursor--;
										if (cursor < 0)
											break;
										c = raf.read(cursor);
									}
									// At the LF of a CRLF, step back to its CR.
									if (c == 10 && raf.read(cursor - 1) == 13) cursor--;
								}
							} else {
								// Otherwise cursor walks forward to this line's CR or LF, or stays
								// at the end of the file.
								if (cursor < currentEnd) {
									c = raf.read(cursor);
									for (;;) {
										if (c == 13 || c == 10) {
											break;
										}
										cursor++;
										if (cursor >= currentEnd)
											break;
										c = raf.read(cursor);
									}
								}
							}

							// 准备要写入的内容和位置，一次性写入。
							byte[] tmpbs;
							// Inserted at a line break, the text carries a leading CRLF and the
							// old break then ends it: in "a x" CRLF "c z", inserting "b y" at 3
							// gives "a x" CRLF "b y" CRLF "c z". At the file start, cursor -1 or
							// 0, it goes first with a trailing CRLF. getBytes uses the platform
							// default charset.
							if (cursor > 0L) {
								tmpbs = ("\r\n" + tmpListInfo.getURI() + " " + tmpListInfo.getFileName()).getBytes();
							} else {
								cursor = 0L;
								tmpbs = (tmpListInfo.getURI() + " " + tmpListInfo.getFileName() + "\r\n").getBytes();
							}

							// 读后面的内容，然后将后面的内容和新写入的数据拼接
							long cl = (currentEnd - cursor);
							// 如果总量没有超过maxLength个字节，那么一次性读取读写，否则逐块读取
							if (cl + tmpbs.length < maxLength) {
								// The new text and the whole tail are joined in one array and
								// written at cursor, trailing breaks and spaces trimmed so the
								// file still ends without a line break.
								byte[] buf = new byte[(int)(cl + tmpbs.length)];

								// 写入初始数据，后续读取可以直接写出来。
								System.arraycopy(tmpbs, 0, buf, 0, tmpbs.length);

								// 一次性读取缓冲区
								raf.seek(cursor);
								int buflen = raf.read(buf, tmpbs.length, buf.length - tmpbs.length)
										+ tmpbs.length;

								// 清理文件尾的换行符
								--buflen;
								for (; buflen >= 0; --buflen) {
									if (buf[buflen] == 13 || buf[buflen] == 10 || buf[buflen] == 32) {
										continue;
									} else {
										break;
									}
								}

								// 一次性写入
								raf.seek(cursor);
								raf.write(buf, 0, buflen + 1);
							} 
							
							// 逐块读取，交叉写入，一定要算出来回顾一下，不然容易写径了。  :)
							else {
								// Same backward chunk move as the rewrite path, here shifting the
								// tail by the whole length of tmpbs before tmpbs fills the gap at
								// cursor.
								byte[] buf = new byte[maxLength - tmpbs.length];
								long readPoint = currentEnd;
								int buflen;

								for (; cl > 0; cl -= buflen) {
									// 移至读点
									if (cl > buf.length)
										raf.seek(readPoint - buf.length);
									else
										raf.seek(readPoint - cl);

									// 读取读点到写点
									buflen = raf.read(buf, 0, (int) (cl > buf.length ? buf.length : cl));

									// 移至写点
									readPoint -= buflen;
									raf.seek(readPoint + tmpbs.length);

									// 条件具备，可以写入一块
									raf.write(buf, 0, buflen);
								}

								// 写入更新信息
								raf.seek(cursor);
								raf.write(tmpbs, 0, tmpbs.length);
							}

							// The next record's search starts after the inserted line.
							cursor += tmpbs.length;
							currentEnd = raf.length();

							// 下一次更新只从下一个位置开始
							currentStart = cursor;
						}

						// 新的一次循环，查找范围到文件尾。
						searchEnd = currentEnd;
					}
				} catch (Exception e) {
					// Records already written stay; the rest are not saved, so the method
					// returns false.
					logger.error("处理数据时异常。" + cursor, e);
					return false;
				}
	
				// 处理进度和结果，一条信息
				logger.info(wholeSize + "条" + modifyCount + "条改" + newAddCount + "条新历时" + (System.currentTimeMillis() - startTime) );
			}else {
				// Records are written in sorted order joined by CRLF with no break after the last,
				// the layout the search expects; duplicates are not merged here.
				for (int i = 0; i < saveList.size(); i++) {
					ListInfo tmpListInfo = (ListInfo) saveList.get(i);
					if (i == 0) {
						raf.write((tmpListInfo.getURI() + " " + tmpListInfo.getFileName()).getBytes());
					} else {
						raf.write(("\r\n" + tmpListInfo.getURI() + " " + tmpListInfo.getFileName()).getBytes());
					}
				}
				// 处理进度和结果，一条信息
				logger.info(wholeSize + "条" + modifyCount + "条改" + newAddCount + "条新历时" + (System.currentTimeMillis() - startTime) );
			}
		} catch (Exception e) {
			logger.error("文件列表保存异常。", e);
			return false;
		} finally {
			// The lock is released before the file is closed; failures in either are ignored and
			// do not change the result.
			if (fl != null) {
				try {
					fl.release();
				} catch (Exception e) {
				}
				;
			}
			if (raf != null) {
				try {
					raf.close();
				} catch (Exception e) {
				}
				;
			}
		}
		// Reached only when neither catch returned false.
		return true;
	}
}

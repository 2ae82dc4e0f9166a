/*
 * Wraps common file tasks, each returning a boolean and recording a failure in errorMessage for
 * getErrorMessage. The message is not cleared on success, so it describes the latest failure.
 * delete and listAllFile recurse through directories with private helpers.
 */
package com.lornelor.util;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * 文件操作，失败原因由getErrorMessage取得。
 */
public class FileOperation {

	private String errorMessage = "";

	/**
	 * 创建目录：只创建到最后一个路径分隔符（"/"或"\"）为止，上级目录一并创建。
	 * 例如"a/b/c.txt"创建"a/b"，"a/b/"创建"a/b"。
	 */
	public boolean createDir(String path) {
		if (path == null) {
			errorMessage = "目录为空";
			return false;
		}
		// Whichever separator comes last counts; a path with no separator has no directory part,
		// so nothing is created.
		int i = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
		if (i < 0) {
			return true;
		}
		// The separator is kept; e.g. "a/b/c.txt" gives "a/b/".
		File dir = new File(path.substring(0, i + 1));
		// isDirectory is checked again after mkdirs fails because another thread or process may
		// have just created the directory.
		if (dir.isDirectory() || dir.mkdirs() || dir.isDirectory()) {
			return true;
		}
		errorMessage = "创建目录失败：" + dir.getAbsolutePath();
		return false;
	}

	/**
	 * 移动文件，目标已存在时覆盖。
	 */
	public boolean moveFile(String from, String to) {
		try {
			// RuntimeException covers cases such as an invalid path string.
			Files.move(new File(from).toPath(), new File(to).toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (IOException | RuntimeException e) {
			errorMessage = "移动文件" + from + "到" + to + "失败：" + e;
			return false;
		}
	}

	/**
	 * 删除文件或目录（目录连同其内容）。
	 */
	public boolean delete(String path) {
		if (path == null) {
			errorMessage = "文件名为空";
			return false;
		}
		File file = new File(path);
		if (!file.exists()) {
			errorMessage = "文件不存在：" + path;
			return false;
		}
		return delete(file);
	}

	private boolean delete(File file) {
		// listFiles returns null for a plain file, so files go straight to deletion; children go
		// first because File.delete fails on a non-empty directory.
		File[] fs = file.listFiles();
		if (fs != null) {
			for (int i = 0; i < fs.length; i++) {
				if (!delete(fs[i])) {
					// Stops at the first failure; entries already deleted stay deleted.
					return false;
				}
			}
		}
		if (!file.delete()) {
			errorMessage = "删除失败：" + file.getAbsolutePath();
			return false;
		}
		return true;
	}

	/**
	 * 列出目录及其各级子目录下的文件。
	 * @param dir 目录
	 * @param includeDir 结果中是否也包括（过滤器接受的）子目录
	 * @param filter 过滤器，为空时全部接受；不被接受的子目录仍会进入查找
	 * @return 文件绝对路径数组，不会为null
	 */
	public String[] listAllFile(String dir, boolean includeDir, FileFilter filter) {
		StringList list = new StringList();
		if (dir != null) {
			File d = new File(dir);
			if (d.isDirectory()) {
				listAll(d, includeDir, filter, list);
			} else {
				// A null dir gives an empty array without setting a message.
				errorMessage = "目录不存在：" + dir;
			}
		}
		return list.toStringArray();
	}

	private void listAll(File dir, boolean includeDir, FileFilter filter, StringList list) {
		File[] fs = dir.listFiles();
		// listFiles also returns null on an I/O error or missing permission; that directory is
		// then skipped without a message.
		if (fs == null) {
			return;
		}
		for (int i = 0; i < fs.length; i++) {
			boolean accepted = filter == null || filter.accept(fs[i]);
			if (fs[i].isDirectory()) {
				if (includeDir && accepted) {
					list.add(fs[i].getAbsolutePath());
				}
				listAll(fs[i], includeDir, filter, list);
			} else if (accepted) {
				list.add(fs[i].getAbsolutePath());
			}
		}
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}

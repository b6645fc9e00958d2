package com.dalleno.jsweb.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.zip.Zip64Mode;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * 压缩工具类 </br>
 * 
 */
public class ZipUtils {

	/**
	 * 压缩文件
	 * 
	 * @param files   [要压缩的文件]
	 * @param fileout [压缩后存放路径]
	 */
	public static void zipFiles(File[] files, String fileout) {
		// A null or empty array returns at once, and no output file is created.
		if (files == null || files.length <= 0) {
			return;
		}
		ZipArchiveOutputStream zaos = null;
		try {
			File outfile = new File(fileout);
			zaos = new ZipArchiveOutputStream(outfile);
			zaos.setUseZip64(Zip64Mode.AsNeeded);

			for (File file : files) {
				if (file == null) {
					continue;
				}

				// 将每个文件用ZipArchiveEntry封装
				// 再用ZipArchiveOutputStream写到压缩文件中
				zaos.putArchiveEntry(new ZipArchiveEntry(file, file.getName()));
				InputStream is = null;
				try {
					is = new FileInputStream(file);
					byte[] buffer = new byte[5 * 1024];
					int len = -1;
					while ((len = is.read(buffer)) != -1) {
						// 把缓冲区的字节写入到ZipArchiveEntry
						zaos.write(buffer, 0, len);
					}
					zaos.closeArchiveEntry();
				} catch (Exception e) {
					// A failure on one file aborts the rest. The outer catch prints it, and the
					// finally still closes the archive.
					throw new RuntimeException(e);
				} finally {
					if (is != null)
						is.close();
				}
			}
			zaos.finish();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (zaos != null) {
					zaos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * 压缩文件
	 * 
	 * @param filecontentmap [压缩包内路径与内容]
	 * @param outstream      [压缩后输出流]
	 */
	public static void zipStreams(Map<String, InputStream> filecontentmap, OutputStream outstream) {

		ZipArchiveOutputStream zaos = null;
		try {

			zaos = new ZipArchiveOutputStream(outstream);

			zaos.setUseZip64(Zip64Mode.AsNeeded);

			// 将每个文件用ZipArchiveEntry封装
			// 再用ZipArchiveOutputStream写到压缩文件中
			for (Map.Entry<String, InputStream> fcontent : filecontentmap.entrySet()) {

				String fName = fcontent.getKey();
				// Input streams from the map are not closed here; the caller still owns them.
				InputStream content = fcontent.getValue();
				try {
					zaos.putArchiveEntry(new ZipArchiveEntry(fName));

					IOUtils.copy(content, zaos);

					zaos.closeArchiveEntry();
				} catch (Exception e) {
					// A failing entry is printed and the loop goes on with the next entry.
					e.printStackTrace();
				}
			}
			
			zaos.finish();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (zaos != null) {
					// Closing the archive stream also closes the caller's outstream, so the stream
					// cannot be written to afterwards.
					zaos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * 压缩文件
	 * 
	 * @param filemap   [压缩包内路径与文件]
	 * @param outstream [压缩后输出流]
	 */
	public static void zipFileMap(Map<String, File> filemap, OutputStream outstream) {

		ZipArchiveOutputStream zaos = null;

		try {
			zaos = new ZipArchiveOutputStream(outstream);
			zaos.setUseZip64(Zip64Mode.AsNeeded);

			for (Map.Entry<String, File> fileentry : filemap.entrySet()) {

				String relativepath = fileentry.getKey();
				File file = fileentry.getValue();

				// 将每个文件用ZipArchiveEntry封装
				// 再用ZipArchiveOutputStream写到压缩文件中
				InputStream is = null;
				try {
					// The entry takes its name from the map key rather than from the file's own
					// path.
					zaos.putArchiveEntry(new ZipArchiveEntry(file, relativepath));
					is = new FileInputStream(file);
					IOUtils.copy(is, zaos);
					zaos.closeArchiveEntry();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// closeQuietly ignores a null stream, which covers a failure before the file
					// was opened.
					IOUtils.closeQuietly(is);
				}
			}
			
			zaos.finish();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (zaos != null) {
					zaos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 压缩目录
	 * 
	 * @param dirpath
	 * @param includefiles
	 * @param outputstream
	 */
	public static void zipDirectory(File dirpath, Collection<File> includefiles, OutputStream outputstream) {

		if (includefiles == null || includefiles.size() == 0) {
			// A null or empty collection means every file under dirpath, searched recursively,
			// with no extension filter.
			includefiles = FileUtils.listFiles(dirpath, null, true);
		}
		// The entry name is the absolute path with the directory prefix and one separator removed:
		// dir /data/site and file /data/site/js/a.js give "js/a.js". A file listed twice gives a
		// duplicate key, which makes toMap throw IllegalStateException.
		Map<String, File> mapfiles = includefiles.stream()
				.collect(Collectors.toMap(t -> t.getAbsolutePath().substring(dirpath.getAbsolutePath().length() + 1),
						k -> k));
		zipFileMap(mapfiles, outputstream);

	}

	public static void unzipFile(String filePath, String outputDirectory) {
		File file = new File(filePath);
		// 如果处理的文件不存在则直接返回
		if (!file.exists()) {
			return;
		}
		InputStream fis = null;
		ZipArchiveInputStream zais = null;

		try {
			fis = new FileInputStream(file);
			zais = new ZipArchiveInputStream(fis);
			ArchiveEntry archiveEntry = null;
			while ((archiveEntry = zais.getNextEntry()) != null) {
				String entryFileName = archiveEntry.getName();
				// Plain concatenation, so outputDirectory must end with a separator: "/tmp/out/" +
				// "a.txt" gives "/tmp/out/a.txt". Without it the path is "/tmp/outa.txt", which
				// fails the check below and is skipped.
				String entryFilePath = outputDirectory + entryFileName;
				// 最后读取压缩文件中文件的数据
				// A streamed entry has no size up front, so it is read to its end.
				byte[] content = IOUtils.toByteArray(zais);

				// The entry's data is already read, so a skipped entry still leaves the stream at
				// the next entry.
				File entryFile = new File(entryFilePath);
				// skip entries that would be written outside the output directory
				if (!entryFile.getCanonicalPath().startsWith(new File(outputDirectory).getCanonicalPath() + File.separator)) {
					continue;
				}
				if (archiveEntry.isDirectory()) {
					entryFile.mkdirs();
					continue;
				}
				// 再把数据写到解压路径生成文件
				OutputStream os = null;
				try {
					// Missing parent folders of the entry are created first.
					entryFile.getParentFile().mkdirs();
					os = new FileOutputStream(entryFile);
					os.write(content);
				} catch (IOException e) {
					// An I/O failure is passed to the outer catch, which prints it and stops
					// extracting the remaining entries.
					throw new IOException(e);
				} finally {
					if (os != null) {
						os.flush();
						os.close();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (zais != null) {
					// The zip stream and the file stream are both closed here, including after a
					// failure.
					zais.close();
				}
				if (fis != null) {
					fis.close();
				}

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

}

package com.talletia.modp.util.log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One instance exists per normalized log path, cached in a static map; when the current file would
 * exceed fileSize it is renamed to _1.log and older copies shift up, keeping at most fileNum
 * files.
 */
public final class Log {

    /** 调试信息 */
    public static final int LEVEL_DEBUG = 0x01;

    /** 一般信息 */
    public static final int LEVEL_INFO = 0x02;

    /** 警告信息 */
    public static final int LEVEL_WARNING = 0x03;

    /** 错误信息 */
    public static final int LEVEL_ERROR = 0x04;

    /** 写日志成功 */
    public static final int WRITE_LOG_SUCCESS = 0x00;

    /** 写日志失败 */
    public static final int WRITE_LOG_FAIL = 0x01;

    /** 未找到日志实例 */
    public static final int NONE_INSTANCE_FOUND_FAIL = 0x03;

    /** 日志等级低于输出等级 */
    public static final int WRITE_LOG_LEVEL_ERROR = -1;

    /** 清除日志成功 */
    public static final int CLEAR_LOG_SUCCESS = 0x00;

    /** 清除日志失败 */
    public static final int CLEAR_OLD_FAIL = 0x01;

    /** 清除当前日志失败 */
    private static final int CLEAR_LOG_FAIL = 0x02;

    /** 等级 */
    private static final char LOG_LEVEL[] = { 'D', 'I', 'W', 'E' };

    /** 日志TAG最大长度 */
    private static final int LOG_TAG_MAX_LENGTH = 32;

    /** 日志内容最大长度 */
    private static final int LOG_CONTENT_MAX_LENGTH = 1024;

    /** UTF8字符串转换 */
    private static final String FORMAT_UTF8 = "UTF-8";

    /** 空格 */
    private static final String BLANK_SPACE = " ";

    /** 文件类型 */
    private static final String FILE_TYPE = ".log";

    /** 下划线 */
    private static final String H_LINE = "_";

    /** 斜杠 */
    private static final String SLANT = "/";

    /** 所操作的日志文件的操作流 */
    private BufferedWriter bw = null;

    /** 日志输出等级 */
    private int logLevel;

    /** 默认文件大小 */
    private final long defaultFileSize = 1024 * 1024;

    /** 默认文件个数 */
    private final int defaultFileNum = 2;

    /** 最大文件大小 */
    private final long maxFileSize = 5 * 1024 * 1024;

    /** 最大文件个数 */
    private final int maxFileNum = 10;

    /** 当前日志文件个数 */
    private int fileNum = defaultFileNum;

    /** 当前日志文件大小 */
    private long fileSize = defaultFileSize;

    /** 日志文件路径 */
    private String logPath;

    /** 日志文件对象 */
    private File file;

    /** 日志对象组 */
    private static ConcurrentHashMap<String, Log> hashMap = new ConcurrentHashMap<String, Log>();

    /**
     * 锁
     */
    private static ReentrantLock locker = new ReentrantLock();

    /**
     * 创建日志实例
     *
     * @param logPath 参数
     */
    private Log(String logPath) {
        this.logPath = logPath;
    }

    /**
     * 获取日志输出等级
     *
     * @return 日志等级
     */
    public int getMinLevel() {
        // logLevel is 0 only before open assigns it; DEBUG is reported then.
        return logLevel == 0 ? LEVEL_DEBUG : logLevel;
    }

    /**
     * 设置日志输出等级
     *
     * @param level 日志等级
     */
    public void setMinLevel(int level) {
        // Out-of-range values are ignored and the current level is kept.
        if (level < LEVEL_DEBUG || level > LEVEL_ERROR) {
            return;
        }

        logLevel = level;
    }

    /**
     * 设置日志个数，超出范围时取最大值或默认值
     *
     * @param fileNum 文件个数
     */
    public void setFileNum(int fileNum) {
        // This clamps to 2..10; for example, 1 becomes 2 and 20 becomes 10.
        if (fileNum > maxFileNum) {
            this.fileNum = maxFileNum;
        } else if (fileNum < defaultFileNum) {
            this.fileNum = defaultFileNum;
        } else {
            this.fileNum = fileNum;
        }
    }

    /**
     * fileNum 属性( 文件个数 )的Getter方法
     *
     * @return 返回 fileNum 属性值
     */
    public int getFileNum() {
        return fileNum;
    }

    /**
     * 设置日志文件大小
     *
     * @param fileSize 日志文件大小
     */
    public void setFileSize(long fileSize) {
        // This clamps to 1 MiB..5 MiB; for example, 0 becomes 1048576.
        if (fileSize > maxFileSize) {
            this.fileSize = maxFileSize;
        } else if (fileSize < defaultFileSize) {
            this.fileSize = defaultFileSize;
        } else {
            this.fileSize = fileSize;
        }
    }

    /**
     * 获取日志文件大小
     *
     * @return 日志文件大小
     */
    public long getFileSize() {
        return fileSize;
    }

    /**
     * 创建或获取一个日志的实例，默认最低为调试日志级别
     *
     * @param filePath 文件路径，不能为null或'',目录不存在会自动创建
     * @param appId 文件名，不能为null或''
     * @return Log 实例
     */
    public static Log open(String filePath, String appId) {
        if (null == filePath || "".equals(filePath.trim())) {
            return null;
        }
        if (null == appId || "".equals(appId.trim())) {
            return null;
        }
        // The name already ends with ".log", so the other open does not add it again.
        return open(filePath + SLANT + appId + FILE_TYPE, LEVEL_DEBUG);
    }

    /**
     * 创建或获取一个日志的实例
     *
     * @param fileName 文件名
     * @param level 日志等级
     * @return Log 实例
     */
    public static Log open(String fileName, int level) {
        // Both helpers return true for invalid input.
        if (checkFilename(fileName) || checkLevelIllegal(level)) {
            return null;
        }

        // The suffix is added before lookup, so "a" and "a.log" share one instance.
        if (!fileName.endsWith(FILE_TYPE)) {
            fileName = fileName + FILE_TYPE;
        }

        // A later open of the same path returns the cached instance, and its level stays
        // unchanged.
        Log log = hashMap.get(fileName);
        if (log == null) {
            locker.lock();
            try {
                // Another thread may have opened the same path while this one waited for the lock.
                log = hashMap.get(fileName);
                if (log != null) {
                    return log;
                }
                log = new Log(fileName);
                log.create(fileName);
                log.logLevel = level;
                hashMap.put(fileName, log);
            } catch (IOException e) {
                // On failure, nothing is cached and the caller gets null.
                return null;
            } finally {
                locker.unlock();
            }
        }

        return log;
    }

    /**
     * 将所有数据写到文件并关闭流
     */
    public synchronized void close() {
        try {
            if (bw != null) {
                bw.close();
            }
            // The map key equals logPath, which create set to the normalized name. Only this
            // instance is removed, not one opened again on the same path after it was closed.
            hashMap.remove(logPath, this);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 清除文件所有日志
     * 注意：调用该方法前，必须先调用open方法，
     * 否者该方法直接返回NONE_INSTANCE_FOUND_FAIL失败
     * 删除旧的日志文件（xxx_1.log, xxx_2.log ......），
     * 并清空当前日志文件
     *
     * @return CLEAR_LOG_SUCCESS 成功
     * NONE_INSTANCE_FOUND_FAIL 没有找到实例，建议调用open
     * CLEAR_OLD_FAIL 重新创建日志文件失败
     */
    public synchronized int clear() {
        Log log = hashMap.get(logPath);
        if (log != this) {
            return NONE_INSTANCE_FOUND_FAIL;
        }

        File tFile = null;
        String fileN = getFileName();

        // This deletes _1 up to _(fileNum - 1) and stops at the first missing index, since
        // rotation fills the slots in order.
        for (int i = 1; i < fileNum; ++i) {
            tFile = new File(fileN + H_LINE + i + FILE_TYPE);
            if (tFile.exists()) {
                tFile.delete();
            } else {
                break;
            }
        }

        try {
            if (null != bw) {
                bw.close();
            }
            // Opening without append truncates the current file.
            bw = createBufferedWriter(file, false);
        } catch (IOException e) {
            return CLEAR_OLD_FAIL;
        }
        return CLEAR_LOG_SUCCESS;
    }

    /**
     * 写日志，为"D"类型
     *
     * @param tag 调试者所定义的TAG，须小于32字节,过长则写日志失败
     * @param content 调试者需要写的记录，须小于1024字节,过长则写日志失败
     * @return 日志写日志成功，否者写日志失败
     * @throws NullPointerException 日志对象已关闭
     */
    public int debug(String tag, String content) throws NullPointerException {
        return write(LEVEL_DEBUG, tag, content);
    }

    /**
     * 写日志，为"I"类型
     *
     * @param tag 调试者所定义的TAG，须小于32字节,过长则写日志失败
     * @param content 调试者需要写的记录，须小于1024字节,过长则写日志失败
     * @return 日志写日志成功，否者写日志失败
     * @throws NullPointerException 日志对象已关闭
     */
    public int info(String tag, String content) throws NullPointerException {
        return write(LEVEL_INFO, tag, content);
    }

    /**
     * 写日志，为"W"类型
     *
     * @param tag 调试者所定义的TAG，须小于32字节,过长则写日志失败
     * @param content 调试者需要写的记录，须小于1024字节,过长则写日志失败
     * @return 日志写日志成功，否者写日志失败
     * @throws NullPointerException 日志对象已关闭
     */
    public int warning(String tag, String content) throws NullPointerException {
        return write(LEVEL_WARNING, tag, content);
    }

    /**
     * 写日志，为"E"类型
     *
     * @param tag 调试者所定义的TAG，须小于32字节,过长则写日志失败
     * @param content 调试者需要写的记录，须小于1024字节,过长则写日志失败
     * @return 日志写日志成功，否者写日志失败
     * @throws NullPointerException 日志对象已关闭
     */
    public int error(String tag, String content) throws NullPointerException {
        return write(LEVEL_ERROR, tag, content);
    }

    /**
     * 判断日志等级是否非法
     *
     * @param level 日志等级
     * @return 日志等级非法返回true
     */
    private static boolean checkLevelIllegal(int level) {
        if ((level == LEVEL_DEBUG) || (level == LEVEL_INFO) || (level == LEVEL_ERROR) || (level == LEVEL_WARNING)) {
            return false;
        }
        return true;
    }

    /**
     * 检测文件名是否非法
     *
     * @param fileName 文件名
     * @return 文件名非法返回true
     */
    private static boolean checkFilename(String fileName) {
        if (fileName == null) {
            return true;
        }
        if ("".equals(fileName.trim())) {
            return true;
        }
        if (fileName.endsWith(SLANT)) {
            return true;
        }

        return false;
    }

    /**
     * 创建目录和文件
     *
     * @param fileName 文件名
     * 注意：目录不存在自动创建
     * @throws IOException 创建目录失败，抛异常
     */
    private void create(String fileName) throws IOException {
        File pFile = new File(fileName);

        // Parent directories are made only when the path is neither an existing file nor a
        // directory. A bare name like "a.log" has no parent and throws, so open returns null.
        if (!pFile.isFile()) {
            if (!pFile.isDirectory()) {
                File parentFile = pFile.getParentFile();
                if (null == parentFile) {
                    throw new IOException();
                }
                parentFile.mkdirs();
            }
        }

        file = pFile;
        logPath = fileName;
        // Existing content is kept; new entries are appended.
        bw = createBufferedWriter(pFile, true);
    }

    /**
     * 根据file，创建文件输出流
     *
     * @param pFile 文件对象
     * @param isAppend 是都追加内容，true表示在文件后面追加内容
     * false，每次创建文件，都会清除旧的文件
     * @return 返回BufferedWriter
     * @throws IOException 输出流创建失败
     */
    private BufferedWriter createBufferedWriter(File pFile, boolean isAppend) throws IOException {
        OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(pFile, isAppend), FORMAT_UTF8);
        return new BufferedWriter(osw);
    }

    /**
     * 写日志到文件
     *
     * @param lev 日志等级
     * @param tag 日志标识
     * @param content 日志内容
     * @return 写文件成功返回0，否者1，等级低于输出等级返回-1
     */
    private synchronized int write(int lev, String tag, String content) {
        int flag = WRITE_LOG_SUCCESS;

        // close removes this instance from the map, so writing after close throws here, even when
        // the path has been opened again. This is thrown outside the try below and is not turned
        // into WRITE_LOG_FAIL.
        Log log = hashMap.get(logPath);
        if (log != this) {
            throw new NullPointerException("This Log Object is closed!");
        }

        // Levels are ordered D < I < W < E. Entries below logLevel return -1 without checking tag
        // or content.
        if (lev < logLevel) {
            return WRITE_LOG_LEVEL_ERROR;
        }

        try {
            // Invalid tag or content throws. The RuntimeException handler below turns that into
            // WRITE_LOG_FAIL.
            checkStrParam(tag, LOG_TAG_MAX_LENGTH);
            checkStrParam(content, LOG_CONTENT_MAX_LENGTH);
            content = getLogContent(lev, tag, content, "yyyy-MM-dd HH:mm:ss");

            // writeFile returns true on failure.
            if (writeFile(content)) {
                flag = WRITE_LOG_FAIL;
            } else {
                flag = WRITE_LOG_SUCCESS;
            }
        } catch (IOException e) {
            flag = WRITE_LOG_FAIL;
        } catch (RuntimeException e) {
            flag = WRITE_LOG_FAIL;
        }

        return flag;
    }

    /**
     * 将规定格式内容写入文件，超过文件大小时先轮转文件
     *
     * @param content 规定格式化字符串
     * @return 写入失败返回true，写入成功返回false
     * @throws IOException 抛异常
     */
    private boolean writeFile(String content) throws IOException {
        // The size test runs before writing and counts the entry's UTF-8 bytes, so an entry that
        // would reach fileSize goes into a freshly rotated file. With the default fileSize, the
        // limit is 1048576.
        if (file.length() + content.getBytes(FORMAT_UTF8).length < fileSize) {
            if (writeToFile(content)) {
                return true;
            }
        } else {
            deleteOldFile();
            if (writeToFile(content)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 向当前文件写字符串
     *
     * @param content 向文件写的字符串
     * @return 输出流不存在返回true，写入后返回false
     * @throws IOException 抛异常
     */
    private boolean writeToFile(String content) throws IOException {
        if (null == bw) {
            return true;
        }

        bw.write(content);
        bw.flush();

        return false;
    }

    /**
     * 获取日志内容
     *
     * @param lev 日志等级
     * @param tag 日志标识
     * @param content 日志内容
     * @param pattern 日期格式，如："yyyy-MM-dd HH:mm:ss"
     * @return 日志内容
     */
    private String getLogContent(int lev, String tag, String content, String pattern) {
        // A new formatter is made per call, since SimpleDateFormat is not thread-safe.
        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
        StringBuffer sb = new StringBuffer();
        sb.append(dateFormat.format(new Date())).append(BLANK_SPACE);
        // lev is 1..4 and maps to 'D', 'I', 'W', 'E' by lev - 1. Only the four level constants
        // reach this method.
        sb.append(LOG_LEVEL[lev - 1]);
        sb.append(BLANK_SPACE).append(tag).append(BLANK_SPACE).append(content).append("\n");

        return sb.toString();
    }

    /**
     * 获取不含.log的文件名
     *
     * @return String 返回文件名
     */
    private String getFileName() {
        // This strips the last ".log", so "/x/app.log" becomes "/x/app", the base of
        // "/x/app_1.log".
        int index = logPath.lastIndexOf(FILE_TYPE);

        if (index == -1) {
            return logPath;
        }

        return logPath.substring(0, index);

    }

    /**
     * 轮转日志文件：删除最旧的文件，其余文件序号加一，
     * 当前文件改名为_1.log，并重新打开当前日志文件
     *
     * @throws IOException 抛IO异常
     */
    private void deleteOldFile() throws IOException {
        // The writer is closed before renaming so it no longer holds the current file; a new
        // writer is opened at the end.
        if (null != bw) {
            bw.close();
        }

        String fileN = getFileName();
        // 创建文件句柄
        File tFile = null;

        // This counts down so that each rename targets a slot already emptied. The highest slot,
        // fileNum - 1, is deleted first. For example, with fileNum 3, _2 is deleted, _1 becomes
        // _2, and then the current file becomes _1.
        for (int i = (fileNum - 1); i > 0; --i) {
            tFile = new File(fileN + H_LINE + i + FILE_TYPE);

            if (tFile.exists()) {
                if (i != (fileNum - 1)) {
                    tFile.renameTo(new File(fileN + H_LINE + (i + 1) + FILE_TYPE));
                } else {
                    tFile.delete();
                }
            }
        }

        // After the rename, logPath names no file, so opening it in append mode starts an empty
        // current file.
        file.renameTo(new File(fileN + H_LINE + 1 + FILE_TYPE));
        file = new File(logPath);

        OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(file, true), FORMAT_UTF8);
        bw = new BufferedWriter(osw);
    }

    /**
     * 检测字符串参数是否合法
     *
     * @param param 需要检测的参数
     * @param len 最大长度，当len为0的时候，不对字符串长度加以限制 注意：当param为null或''抛NullPointerException
     */
    private void checkStrParam(String param, int len) {
        if (null == param || "".equals(param)) {
            throw new NullPointerException("param is null");
        }

        // A whitespace-only string is rejected separately from null or empty.
        if ("".equals(param.trim())) {
            throw new IllegalArgumentException("param is space");
        }

        // The limit is exclusive and counted in bytes, so a 32-byte tag fails and a 31-byte one
        // passes. len 0 disables the check.
        if (len != 0 && (param.getBytes().length >= len)) {
            throw new IllegalArgumentException("param length more then " + len);
        }
    }

}

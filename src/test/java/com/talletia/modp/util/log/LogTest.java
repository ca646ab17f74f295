/*
 * Exercises Log through its public API against real files in the JUnit temporary directory. The
 * tests cover opening and per-path instance reuse (including a concurrent race), line format per
 * level, rejected entries, clamping of settings, size-based rotation, clearing, and behaviour
 * after close. Helpers build payloads, write many entries while asserting each one succeeds, and
 * read a log file back as UTF-8 lines.
 */
package com.talletia.modp.util.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Log 的测试：每个测试使用自己的临时目录，因为实例缓存是静态的，路径不能重复。
 */
class LogTest {

    /**
     * Regex for the timestamp that starts every line: date, time and a space. The level letter,
     * tag and content follow it.
     */
    private static final String LINE_PREFIX = "\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2} ";

    @TempDir
    Path tmp;

    /** length 个字符 c 组成的字符串 */
    private static String text(char c, int length) {
        // Length counts chars, not bytes: text('中', 300) is 300 chars but 900 UTF-8 bytes, which
        // the rotation test relies on.
        char[] chars = new char[length];
        Arrays.fill(chars, c);
        return new String(chars);
    }

    /** 写入 entries 条日志，每条内容为 length 个字符 c */
    private static void fill(Log log, char c, int length, int entries) {
        String content = text(c, length);
        for (int i = 0; i < entries; ++i) {
            // Asserting every write makes the test stop at the first entry that fails, instead of
            // failing later on a missing file.
            assertEquals(Log.WRITE_LOG_SUCCESS, log.info("fill", content));
        }
    }

    /**
     * Resolves the file name against tmp, so tests pass names like "app.log" rather than full
     * paths.
     */
    private List<String> lines(String name) throws IOException {
        return Files.readAllLines(tmp.resolve(name), StandardCharsets.UTF_8);
    }

    @Test
    void openMakesFoldersAndCachesOneInstancePerPath() throws Exception {
        // "a/b" does not exist yet, so the isFile check below shows that open creates missing
        // folders.
        String dir = tmp.resolve("a/b").toString();
        Log log = Log.open(dir, "app");
        assertNotNull(log);
        assertTrue(new File(dir, "app.log").isFile());
        // The path-plus-level form returns the cached instance whether or not ".log" is appended,
        // and ignores the differing level.
        assertSame(log, Log.open(dir + "/app", Log.LEVEL_INFO));
        assertSame(log, Log.open(dir + "/app.log", Log.LEVEL_ERROR));

        // Null or blank dir or appId, a path ending in "/", levels 0 and 5, and a name with no
        // directory part all yield null.
        assertNull(Log.open(null, "app"));
        assertNull(Log.open(" ", "app"));
        assertNull(Log.open(dir, null));
        assertNull(Log.open(dir, " "));
        assertNull(Log.open(null, Log.LEVEL_INFO));
        assertNull(Log.open(" ", Log.LEVEL_INFO));
        assertNull(Log.open(dir + "/", Log.LEVEL_INFO));
        assertNull(Log.open(dir + "/other", 0));
        assertNull(Log.open(dir + "/other", 5));
        assertNull(Log.open("LogTestBareName", Log.LEVEL_INFO));
        // Closed here so the instance does not stay cached while the race rounds run.
        log.close();

        // 多个线程同时打开同一个新路径，得到的是同一个实例
        ExecutorService pool = Executors.newFixedThreadPool(8);
        // Each round uses a fresh path, so no cached instance exists before the eight opens.
        for (int round = 0; round < 20; ++round) {
            String name = tmp.resolve("race" + round).toString();
            // The barrier releases all eight tasks together, so their open calls overlap.
            CyclicBarrier barrier = new CyclicBarrier(8);
            Callable<Log> open = () -> {
                barrier.await();
                return Log.open(name, Log.LEVEL_INFO);
            };
            Set<Log> opened = new HashSet<Log>();
            for (Future<Log> future : pool.invokeAll(Collections.nCopies(8, open))) {
                opened.add(future.get());
            }
            // Eight results collapsing to one set element means every thread got the same
            // instance.
            assertEquals(1, opened.size());
            // Only one instance was opened, so closing it releases that round's file.
            opened.iterator().next().close();
        }
        pool.shutdown();
    }

    @Test
    void writeFormatsEachLevelAndRejectsBadEntries() throws IOException {
        Log log = Log.open(tmp.toString(), "app");
        assertEquals(Log.WRITE_LOG_SUCCESS, log.debug("tag", "d content"));
        assertEquals(Log.WRITE_LOG_SUCCESS, log.info("tag", "i content"));
        assertEquals(Log.WRITE_LOG_SUCCESS, log.warning("tag", "w content"));
        assertEquals(Log.WRITE_LOG_SUCCESS, log.error("tag", "e content"));
        List<String> lines = lines("app.log");
        assertEquals(4, lines.size());
        String[] levels = { "D", "I", "W", "E" };
        for (int i = 0; i < levels.length; ++i) {
            String expected = LINE_PREFIX + levels[i] + " tag " + levels[i].toLowerCase() + " content";
            assertTrue(lines.get(i).matches(expected), lines.get(i));
        }

        // With the minimum at WARNING, info is refused with WRITE_LOG_LEVEL_ERROR and the file
        // keeps its 4 lines.
        log.setMinLevel(Log.LEVEL_WARNING);
        assertEquals(Log.WRITE_LOG_LEVEL_ERROR, log.info("tag", "below"));
        assertEquals(4, lines("app.log").size());

        // Empty content, blank tag, a 32-char tag and 1024-char content each fail without writing
        // anything.
        assertEquals(Log.WRITE_LOG_FAIL, log.error("tag", ""));
        assertEquals(Log.WRITE_LOG_FAIL, log.error("  ", "content"));
        assertEquals(Log.WRITE_LOG_FAIL, log.error(text('t', 32), "content"));
        assertEquals(Log.WRITE_LOG_FAIL, log.error("tag", text('c', 1024)));
        assertEquals(4, lines("app.log").size());
        log.close();
    }

    @Test
    void settingsKeepTheirRanges() {
        Log log = Log.open(tmp.toString(), "app");
        log.setMinLevel(Log.LEVEL_WARNING);
        // Levels 0 and 5 are out of range and leave WARNING in place.
        log.setMinLevel(0);
        log.setMinLevel(5);
        assertEquals(Log.LEVEL_WARNING, log.getMinLevel());

        // fileNum reads back within 2..10: 1 becomes 2, 11 becomes 10, 5 stays.
        log.setFileNum(1);
        assertEquals(2, log.getFileNum());
        log.setFileNum(11);
        assertEquals(10, log.getFileNum());
        log.setFileNum(5);
        assertEquals(5, log.getFileNum());

        // fileSize reads back within 1 MiB..5 MiB: 0 becomes 1 MiB, 6 MiB becomes 5 MiB, 2 MiB
        // stays.
        log.setFileSize(0);
        assertEquals(1024 * 1024, log.getFileSize());
        log.setFileSize(6 * 1024 * 1024);
        assertEquals(5 * 1024 * 1024, log.getFileSize());
        log.setFileSize(2 * 1024 * 1024);
        assertEquals(2 * 1024 * 1024, log.getFileSize());
        log.close();
    }

    @Test
    void rotationKeepsAtMostFileNumFilesUnderFileSize() {
        Log log = Log.open(tmp.toString(), "app");
        log.setFileNum(3);
        // 3600 entries of 1000 chars each, over 3.6 MB in all, so rotation must run several times.
        fill(log, 'x', 1000, 3600);
        log.close();

        for (String name : new String[] { "app.log", "app_1.log", "app_2.log" }) {
            File file = tmp.resolve(name).toFile();
            assertTrue(file.isFile(), name);
            // getFileSize still answers after close, so the limit can be read here.
            assertTrue(file.length() <= log.getFileSize(), name);
        }
        // With fileNum 3, only the current file and two rotated files may exist.
        assertFalse(tmp.resolve("app_3.log").toFile().exists());

        // 多字节内容：按 UTF-8 字节计算，轮转后没有文件超过 fileSize
        Log wide = Log.open(tmp.toString(), "wide");
        // Each entry carries 900 bytes of content in only 300 chars, so a limit counted in chars
        // would let files grow past fileSize.
        fill(wide, '中', 300, 1300);
        wide.close();
        assertTrue(tmp.resolve("wide_1.log").toFile().length() <= wide.getFileSize());
        assertTrue(tmp.resolve("wide.log").toFile().length() <= wide.getFileSize());
    }

    @Test
    void clearDeletesRotatedFilesAndEmptiesTheCurrentOne() {
        Log log = Log.open(tmp.toString(), "app");
        log.setFileNum(3);
        // 2600 entries are enough to reach app_2.log, as asserted next.
        fill(log, 'x', 1000, 2600);
        assertTrue(tmp.resolve("app_2.log").toFile().exists());

        // clear removes every rotated file and truncates the current file to zero bytes.
        assertEquals(Log.CLEAR_LOG_SUCCESS, log.clear());
        assertFalse(tmp.resolve("app_1.log").toFile().exists());
        assertFalse(tmp.resolve("app_2.log").toFile().exists());
        assertEquals(0, tmp.resolve("app.log").toFile().length());

        log.close();
        // A closed instance no longer has a cache entry, so clear reports
        // NONE_INSTANCE_FOUND_FAIL.
        assertEquals(Log.NONE_INSTANCE_FOUND_FAIL, log.clear());
    }

    @Test
    void closeFlushesAndDropsTheInstance() throws IOException {
        Log log = Log.open(tmp.toString(), "app");
        log.info("tag", "first");
        log.close();
        // One line on disk after close shows that close flushed the buffered entry.
        assertEquals(1, lines("app.log").size());
        // Writing through a closed instance throws rather than returning a status code.
        assertThrows(NullPointerException.class, () -> log.info("tag", "after close"));

        Log again = Log.open(tmp.toString(), "app");
        // The reopened path yields a new instance, not the closed one.
        assertNotSame(log, again);
        assertEquals(Log.WRITE_LOG_SUCCESS, again.info("tag", "second"));

        // 重新打开后，旧实例仍是关闭的，再次关闭它也不影响新实例
        assertThrows(NullPointerException.class, () -> log.info("tag", "stale"));
        assertEquals(Log.NONE_INSTANCE_FOUND_FAIL, log.clear());
        // Closing the stale instance again must not close or drop the new one, as the next write
        // shows.
        log.close();
        assertEquals(Log.WRITE_LOG_SUCCESS, again.info("tag", "third"));
        again.close();
        // Only first, second and third reached the file; the writes through the closed instance
        // left nothing.
        assertEquals(3, lines("app.log").size());
    }
}

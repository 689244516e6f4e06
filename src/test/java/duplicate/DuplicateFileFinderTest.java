/*
 * Checks that DuplicateFileFinder groups paths only when their sizes and contents are equal, and
 * orders each group by modification time. Five temporary files are created with set contents and
 * timestamps. They are fed in through addPath with their lengths. The test expects exactly one
 * group, and findDuplicates must return the same groups as getGroups.
 */
package duplicate;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DuplicateFileFinderTest {
    @Rule public TemporaryFolder dir = new TemporaryFolder();

    /**
     * The modified values are milliseconds since the epoch, as setLastModified takes them.
     */
    private File file(String name, String content, long modified) throws Exception {
        File f = dir.newFile(name);
        Files.write(f.toPath(), content.getBytes("UTF-8"));
        f.setLastModified(modified);
        return f;
    }

    /** Same size and same content group together, oldest first; same size but other content, and empty files, don't. */
    @Test
    public void groupsFilesOfSameSizeAndContentOldestFirst() throws Exception {
        File newer = file("a.txt", "hello", 3_000_000L);
        File older = file("b.txt", "hello", 1_000_000L);
        // "world" is also 5 bytes, so size alone cannot separate it from "hello".
        File other = file("c.txt", "world", 2_000_000L);
        // Two 0-byte files share a size and content, yet the expected result leaves them
        // ungrouped.
        File empty1 = file("d.txt", "", 1_000_000L);
        File empty2 = file("e.txt", "", 1_000_000L);
        DuplicateFileFinder finder = DuplicateFileFinder.getInstance();
        finder.clear2();
        for (File f : Arrays.asList(newer, older, other, empty1, empty2)) {
            finder.addPath(f.getAbsolutePath(), f.length());
        }
        List<List<String>> groups = finder.findDuplicates();
        assertEquals(1, groups.size());
        // older (1,000,000) comes before newer (3,000,000).
        assertEquals(Arrays.asList(older.getAbsolutePath(), newer.getAbsolutePath()), groups.get(0));
        assertEquals(groups, finder.getGroups());
    }
}

package renvaza.history;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The history kept in files (FileLogStore): an empty store answers nothing, segments older than
 * the file-delete-days are dropped and the next record starts a new one, and a record that cannot
 * be written is not counted.
 */
public class HistoryRulesTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /** A store keeping records a day; a path with a drive colon is taken as it is. */
  FileLogStore store(File path) {
    FileLogStore store = new FileLogStore(0);
    store.setParameter("path", path.getPath() + File.separator);
    store.setParameter("file", "log");
    store.setParameter("file-delete-days", "1");
    return store;
  }

  @Test
  public void oldSegmentsAreDroppedAndTheNextRecordStartsANewOne() throws Exception {
    FileLogStore store = store(folder.newFolder("c:"));
    long now = System.currentTimeMillis(), hour = 3600 * 1000L;
    // An empty store answers with an empty list.
    assertEquals(0, store.query(now, 10, false).size());
    store.append(now - 48 * hour, (now - 48 * hour) + ";old");
    // With file-delete-days 1, a 48-hour-old record is dropped, while a record one hour old is
    // kept.
    store.checkRotationTimer(); // two days old: dropped
    assertEquals(0, store.getTotalRecordCount());
    store.append(now - hour, (now - hour) + ";new");
    store.checkRotationTimer(); // an hour old: kept
    Vector records = store.query(now - 2 * hour, 10, false);
    assertEquals(1, records.size());
    assertEquals((now - hour) + ";new", records.elementAt(0));
  }

  @Test
  public void aRecordThatCannotBeWrittenIsNotCounted() {
    // This folder is never created, so the write fails and the record must not be counted.
    FileLogStore store = store(new File(folder.getRoot(), "missing:"));
    store.append(1000, "1000;lost");
    assertEquals(0, store.getTotalRecordCount());
  }
}

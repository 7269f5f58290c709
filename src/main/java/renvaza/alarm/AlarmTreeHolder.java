/*
 * Presents the active items of every group from a DataManager as one alarm group. getActiveItems
 * builds the combined list once and keeps it until filterActive drops it, so the next call
 * rebuilds it from the groups' current state.
 */
package renvaza.alarm;

/**
 * alarmgroup, die nur holdet
 * bei getActive wird alles zusammengesammelt aus allen gruppen
 *
 */
public class AlarmTreeHolder extends AlarmGroup {
  private DataManager source;
  private ItemList cache;

  public AlarmTreeHolder(DataManager source) {
    super();
    this.source = source;
  }

  public boolean isAllAlarms() {
      return true;
  }

  public synchronized ItemList getActiveItems() {
    if (cache!=null)
      return cache;
    cache = new ItemList();
    AlarmGroupList l= source.getGroups();
    addAllNodes(l);
    return cache;
  }

  public synchronized void filterActive() {
    cache = null;
  }

  /**
   * Groups are added in list order, and each group's items keep their own order.
   */
  private void addAllNodes(AlarmGroupList list) {
      for (int i=0; i<list.getGroupCount(); i++) {
          AlarmGroup g = list.getGroup(i);
          addNode(g);
      }
  }

  private void addNode(AlarmGroup g) {
    ItemList r = g.getActiveItems();
    for(int i=0;i<r.size();i++) {
      cache.add(r.getAlarm(i));
    }
  }

}

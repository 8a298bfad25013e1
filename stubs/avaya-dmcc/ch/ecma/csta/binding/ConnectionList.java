// Stand-in for ch.ecma.csta.binding.ConnectionList of Avaya's DMCC Java library: the connections of a call after a
// transfer or conference.
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public class ConnectionList extends CastorObject {
    private final List<ConnectionListItem> items = new ArrayList<>();

    public void addConnectionListItem(ConnectionListItem item) { items.add(item); }
    public ConnectionListItem getConnectionListItem(int index) { return items.get(index); }
    public ConnectionListItem[] getConnectionListItem() { return items.toArray(new ConnectionListItem[0]); }
    public int getConnectionListItemCount() { return items.size(); }
    public Enumeration<ConnectionListItem> enumerateConnectionListItem() { return Collections.enumeration(items); }
}

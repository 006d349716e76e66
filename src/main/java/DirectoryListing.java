/*
 * Keeps a flat list of entries, each an array holding a link, a name, icon bytes, a type and a
 * parent path, and a map from the rows shown for one folder to positions in that list. Row lookups
 * turn a row into a list position through the index map. Outside the root folder, row 0 is the
 * parent link, so every other row is shifted down by one. The static helpers work on any such
 * entry vector: they match folders by name and parent, add folder entries for parent paths that
 * have none, rewrite parent-path prefixes, and pick a folder name that is not yet taken.
 */
import java.util.Vector;

public final class DirectoryListing {
    // Each entry: [0] link (a folder's is internal), [1] title or folder name, [2] icon bytes, [3] type,
    // [4] parent path
    public Vector entries;

    // Maps visible rows to indices in entries
    public Vector indexMap;

    /**
     * Only the exact value "/" counts as the root, where rows map to the index map with no offset.
     */
    public String currentPath = "/";

    public boolean enabled;

    public String filter = "";

    public boolean movePending;

    public byte editedType = -1;

    public boolean selecting;

    public boolean browsing;

    public boolean readOnly;

    public int selectedIndex = -1;

    public String title;

    /**
     * Cleared together with hasMarked by clearMarked.
     */
    public Vector selection = new Vector(0);

    public boolean hasMarked;

    public int listPageId = 97;
    String moveSource = BrowserCanvas.getString(7);

    /**
     * Stores entry at the list position behind row, padding target with nulls first if it is too
     * short. For example, a mapped index of 5 on a 3-element vector grows it to 6 elements. It
     * does nothing for a null target or for an unmapped row.
     */
    public final void setAtRow(Vector target, Object[] entry, int row) {
        int index = entryIndex(row);
        if (target != null && index != -1) {
            if (index + 1 > target.size()) {
                target.setSize(index + 1);
            }
            target.setElementAt(entry, index);
        }
    }

    public final int entryIndex(int row) {
        int position;
        // Outside the root the first row is the parent link
        if (this.indexMap != null && row != -1 && (position = this.currentPath.equals("/") ? row : row - 1) >= 0
                && position < this.indexMap.size()) {
            return ((Integer) this.indexMap.elementAt(position)).intValue();
        }
        return -1;
    }

    public final Object[] getEntry(int row) {
        if (this.indexMap == null || this.entries == null) {
            return null;
        }
        if (row >= 0) {
            int position = this.currentPath.equals("/") ? row : row - 1;
            // Outside the root, row 0 is the parent link and has no entry.
            if (position == -1) {
                return null;
            }
            return (Object[]) this.entries.elementAt(((Integer) this.indexMap.elementAt(position)).intValue());
        }
        return null;
    }

    /**
     * Entries whose parent path starts with oldPrefix get newPrefix joined to the rest of the
     * path, so with "/a/" to "/b/" a path "/a/c/" becomes PageView.join("/b/", "c/"). The entry
     * arrays are changed in place, and the new vector keeps the same arrays in the same order.
     */
    public final void renamePrefix(String oldPrefix, String newPrefix) {
        if (this.entries != null) {
            int size = this.entries.size();
            Vector renamed = new Vector(size);
            for (int index = 0; index < size; index++) {
                String path = (String) ((Object[]) this.entries.elementAt(index))[4];
                if (path.startsWith(oldPrefix)) {
                    path = PageView.join(newPrefix, path.substring(oldPrefix.length()));
                }
                ((Object[]) this.entries.elementAt(index))[4] = path;
                renamed.addElement(this.entries.elementAt(index));
            }
            this.entries = renamed;
        }
    }

    public final void clearMarked() {
        if (this.selection != null) {
            this.selection.removeAllElements();
            this.hasMarked = false;
        }
    }

    // Adds folder entries for every parent path that has none yet
    public static boolean addMissingFolders(Vector entries, boolean flag) {
        // Becomes true if any entry was given a "/" parent or any folder entry was appended.
        boolean added = false;
        StringBuffer pathBuffer = new StringBuffer(0);
        // The size is read again on every pass, so appended folder entries are visited too.
        for (int index = 0; index < entries.size(); index++) {
            Object[] entry = (Object[]) entries.elementAt(index);
            String path = (String) entry[4];
            if (path == null || path.length() == 0) {
                entry[4] = "/";
                entries.setElementAt(entry, index);
                path = "/";
                added = true;
            }
            if (path.length() != 1) {
                String[] segments = PageView.splitPath(path, 0, '/');
                // The buffer grows one segment at a time, and each segment is followed by '/', so
                // each stage is one more level of the path.
                pathBuffer.setLength(0);
                pathBuffer.ensureCapacity(path.length());
                for (String segment : segments) {
                    pathBuffer.append(segment).append('/');
                    if (pathBuffer.length() != 1) {
                        String prefix = pathBuffer.toString();
                        String[] split = new String[2];
                        int slash;
                        // The search starts just before a trailing slash. For the prefix "/a/b/"
                        // it starts at index 3 and finds the slash at 2, which gives parent "/a/"
                        // and name "b/".
                        if ((slash = prefix.lastIndexOf('/', prefix.length() - (PageView.endsWithSlash(prefix, '/') ? 2 : 1))) == -1) {
                            // With no slash, the parent becomes the whole prefix and the name is
                            // empty, which the check below skips.
                            slash = prefix.length() - 1;
                        }
                        split[0] = prefix.substring(0, slash + 1);
                        split[1] = prefix.substring(slash + 1);
                        String[] parts = split;
                        if (parts[1].length() > 0 && !containsFolder(entries, parts[1], parts[0], -1)) {
                            // Built in the same five-slot layout as other entries. Type 4 is one
                            // of the two types containsFolder accepts as a folder.
                            Object[] folder = new Object[5];
                            folder[0] = BrowserCanvas.getInternalUrl(26210);
                            folder[1] = parts[1];
                            folder[2] = null;
                            folder[3] = new Byte((byte) 4);
                            folder[4] = parts[0];
                            entries.addElement(folder);
                            added = true;
                        }
                    }
                }
            }
        }
        return added;
    }

    /**
     * Scans from the last entry back to the first and skips the position excludeIndex; -1 skips
     * nothing. An entry matches only if it has type 4 or 6, an equal name and an equal parent
     * path.
     */
    public static boolean containsFolder(Vector entries, String name, String parent, int excludeIndex) {
        int size = entries.size();
        while (true) {
            size--;
            if (size < 0) {
                return false;
            }
            if (size != excludeIndex) {
                Object[] entry = (Object[]) entries.elementAt(size);
                if ((PageEntry.typeOf(entry) == 4 || PageEntry.typeOf(entry) == 6) && entry[1].equals(name) && entry[4].equals(parent)) {
                    return true;
                }
            }
        }
    }

    // Appends [n] to the name until no folder with that name exists in the parent
    public final String uniqueFolderName(String name, String parent, boolean flag) {
        int counter = 1;
        String candidate = name;
        StringBuffer stringBuffer = new StringBuffer(0);
        while (containsFolder(this.entries, candidate, parent, -1)) {
            // The name minus its trailing slash gets a counter and '/'. If "docs/" is taken, the
            // tries are "docs[1]/", then "docs[2]/", and so on; the plain name is always tried
            // first.
            candidate = stringBuffer.append(PageView.withoutTrailingSlash(name)).append('[').append(counter).append(']').append('/').toString();
            stringBuffer.setLength(0);
            counter++;
        }
        return candidate;
    }
}

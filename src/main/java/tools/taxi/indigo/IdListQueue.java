/*
 * Keeps two separately locked lists of Tariff records and compares them with id lists received as
 * text. Each record is identified by an id and a checksum. An incoming entry is id-checksum or
 * id$checksum, and entries are joined by semicolons. The single-entry checks and the full sync
 * methods return "idlist:" followed by semicolon-terminated ids that are absent or carry another
 * checksum, or an empty string when nothing is missing. Along the way they drop stored records the
 * incoming data no longer confirms. Each method holds the monitor of the one list it uses for the
 * whole operation.
 */
package tools.taxi.indigo;

import java.util.ArrayList;

/**
 * Logika filtrace a synchronizace front tarifu. Udrzuje dve skupiny (primary
 * + secondary), porovnava s novym IDLIST a vraci "idlist:" retezec
 * s chybejicimi id pro pozadani o dotazeni dat.
 */
public class IdListQueue {

    /**
     * Public and mutable. Every method here synchronizes on this list object itself, not on the
     * IdListQueue instance.
     */
    public ArrayList<Tariff> primaryItems = new ArrayList<>();
    /**
     * Guarded by its own monitor, so work on one list in this class never waits for work on the
     * other.
     */
    public ArrayList<Tariff> secondaryItems = new ArrayList<>();

    /**
     * Vyhodnoti, zda je sledovane id (jednomistny format) v primarni skupine aktualni
     *
     * @param ids id ve tvaru xx-checksum
     * @return retezec ve tvaru idlist: nebo ""
     */
    public String buildIdListRequest(String ids) {

        Boolean exist = false;
        String result = "idlist:";
        ArrayList<Tariff> toDelete = new ArrayList<Tariff>();

        synchronized (primaryItems) {
            if (primaryItems.size() > 0) {
                // If ids is empty while the list has records, the list is left untouched and "" is
                // returned.
                if (!"".equals(ids)) {
                    // The separator is $ only when it appears after the first character; otherwise
                    // - is used. The entry must contain the chosen separator, or req[1] throws
                    // ArrayIndexOutOfBoundsException.
                    String[] req = ids.split(((ids.indexOf("$") > 0) ? "\\$" : "\\-"));
                    String reqId = req[0];
                    String reqChecksum = req[1];
                    Boolean found = false;
                    // Records with the requested id but another checksum are queued for removal
                    // until a match is found. The loop stops at the first match, so same-id
                    // records after it are kept. Example: with (7,a) stored, "7-b" queues it,
                    // reports "idlist:7;" and removes it, while "7-a" returns "".
                    for (Tariff item : primaryItems) {
                        if (item.hasId() && item.hasChecks() && reqId.equals(item.getId())) {
                            if (reqChecksum.equals(item.getChecks())) {
                                found = true;
                                break;
                            } else
                                toDelete.add(item);
                        }
                    }
                    if (!found) {
                        result = "idlist:" + reqId + ";";
                        exist = true;
                    }
                    if (toDelete.size() > 0)
                        primaryItems.removeAll(toDelete);
                }
            } else {
                // Zdrojova data uplne chybi => zajistit ziskat (vratit sem "idlist:" bude nezdravej retezec, ale IGNORE & treba se splni)
                String reqId = ids.split(((ids.indexOf("$") > 0) ? "\\$" : "\\-"))[0];
                // With no stored records, the request is always reported as missing. An empty id
                // part still sets exist, so the bare prefix "idlist:" comes back.
                if (!"".equals(reqId))
                    result = "idlist:" + reqId + ";";
                exist = true;
            }
        }

        if (exist)
            return result;
        else
            return "";
    }

    /**
     * Kontrola jestli neni treba idecka updatnout
     *
     * @param ids IDLIST {a1-b1;a2-b2;...}
     * @return "" nebo idlist:a1;a2;...
     */
    public String buildSecondaryIdListRequest(String ids) {

        // Same rules as buildIdListRequest, applied to secondaryItems under that list's own lock.
        Boolean exist = false;
        String result = "idlist:";
        ArrayList<Tariff> toDelete = new ArrayList<Tariff>();

        synchronized (secondaryItems) {

            if (secondaryItems.size() > 0) {
                if (!"".equals(ids)) {
                    String[] req = ids.split(((ids.indexOf("$") > 0) ? "\\$" : "\\-"));
                    String reqId = req[0];
                    String reqChecksum = req[1];
                    Boolean found = false;
                    for (Tariff item : secondaryItems) {
                        if (item.hasId() && item.hasChecks() && reqId.equals(item.getId())) {
                            if (reqChecksum.equals(item.getChecks())) {
                                found = true;
                                break;
                            } else
                                toDelete.add(item);
                        }
                    }
                    if (!found) {
                        result = "idlist:" + reqId + ";";
                        exist = true;
                    }
                    if (toDelete.size() > 0)
                        secondaryItems.removeAll(toDelete);
                }
            } else {
                // Zdrojova data uplne chybi => zajistit ziskat (vratit sem "idlist:" bude nezdravej retezec, ale IGNORE & treba se splni)
                String reqId = ids.split(((ids.indexOf("$") > 0) ? "\\$" : "\\-"))[0];
                if (!"".equals(reqId))
                    result = "idlist:" + reqId + ";";
                exist = true;
            }
        }

        if (exist)
            return result;
        else
            return "";
    }

    /**
     * Counts semicolon-separated entries whose id part, before $ or -, is non-empty. Example:
     * "a1-b1;;-x;a2$b2" gives four pieces; "" and "-x" have empty ids, so the result is 2. Any
     * exception, such as one from a null ids, is swallowed, and the count reached so far is
     * returned.
     */
    int countIdEntries(String ids) {
        int count = 0;

        try {
            // String.split drops trailing empty pieces, so a trailing semicolon adds no entry.
            String[] reqs = ids.split("\\;");

            for (int i = 0; i <= reqs.length - 1; i++) {
                String entry = "\\-";
                if (reqs[i].indexOf("$") > 0) {
                    entry = "\\$";
                }
                String[] arr1 = reqs[i].split(entry);
                if (!"".equals(arr1[0])) {
                    count++;
                }
            }
        } catch (Exception e) {
        }
        return count;
    }

    /**
     * Sladeni hlavni skupiny tarifu
     *
     * @param ids IDLIST {a1-b1;a2-b2;...}
     * @return "" nebo idlist:a1;a2;...
     */
    public String syncPrimaryItems(String ids) {

        ArrayList<Tariff> toDelete = new ArrayList<Tariff>();
        // temp gathers the stored records that the incoming list confirms; everything else ends up
        // in toDelete.
        ArrayList<Tariff> temp = new ArrayList<Tariff>();
        Boolean exist = false;
        String result = "idlist:";
        String[] req = ids.split("\\;");

        synchronized (primaryItems) {

            if (primaryItems.size() > 0) {
                if (countIdEntries(ids) > 0) {
                    temp.clear();

                    for (int i = 0; i <= req.length - 1; i++) {
                        // Empty pieces from doubled semicolons are skipped. A non-empty piece must
                        // contain a separator, or arr1[1] throws and the exception leaves the
                        // method.
                        if (!"".equals(req[i])) {
                            String entry = "\\-";
                            if (req[i].indexOf("$") > 0) {
                                entry = "\\$";
                            }
                            String[] arr1 = req[i].split(entry);
                            String reqId = arr1[0];
                            String reqChecksum = arr1[1];
                            Boolean found = false;

                            // A record counts as confirmed only when both id and checksum match.
                            // Each unconfirmed entry appends its id, so a duplicated entry is
                            // repeated in the result.
                            for (Tariff item : primaryItems) {
                                if (item.hasId() && item.hasChecks() && reqId.equals(item.getId())) {
                                    if (reqChecksum.equals(item.getChecks())) {
                                        temp.add(item);
                                        found = true;
                                        break;
                                    }
                                }
                            }

                            if (!found) {
                                result = result + reqId + ";";
                                exist = true;
                            }
                        }
                    }

                    // Removes every stored record that no record in temp matches by id and
                    // checksum. Example: with (1,a),(2,b),(3,c) stored and ids "1-a;2-x;4-d", only
                    // (1,a) is confirmed. The ids 2 and 4 are appended, (2,b) and (3,c) are
                    // removed, and "idlist:2;4;" is returned.
                    for (Tariff item : primaryItems) {
                        String itId = item.getId();
                        String itChecksum = item.getChecks();
                        Boolean remove = true;
                        for (Tariff keptItem : temp) {
                            if (keptItem.hasId() && keptItem.hasChecks() && itId.equals(keptItem.getId())) {
                                if (itChecksum.equals(keptItem.getChecks())) {
                                    remove = false;
                                    break;
                                }
                            }
                        }
                        if (remove)
                            toDelete.add(item);
                    }

                    // Removal waits until here because changing primaryItems inside the for-each
                    // above would throw ConcurrentModificationException.
                    primaryItems.removeAll(toDelete);
                    temp.clear();
                } else {
                    // No usable id arrived, so every stored record is discarded. exist stays
                    // false, so "" is returned.
                    primaryItems.clear();
                }
            } else if (countIdEntries(ids) > 0) {
                // With an empty list, every non-empty id is requested and checksums are ignored.
                // Example: "5-a;6$b" returns "idlist:5;6;". Only arr1[0] is read here, so pieces
                // need no separator.
                req = ids.split(("\\;"));
                result = "idlist:";

                for (int i = 0; i <= req.length - 1; i++) {
                    String entry = "\\-";
                    if (req[i].indexOf("$") > 0) {
                        entry = "\\$";
                    }
                    String[] arr1 = req[i].split(entry);
                    String reqId = arr1[0];
                    if (!"".equals(reqId)) {
                        result = result + reqId + ";";
                    }
                }

                exist = true;
            }
        }

        if (exist)
            return result;
        else
            return "";
    }

    /**
     * Synchronizuje id tarifu
     *
     * @param ids IDLIST
     * @return "" nebo idlist:
     */
    public String syncSecondaryItems(String ids) {

        // Same algorithm as syncPrimaryItems, run on secondaryItems, with one difference in the
        // output format.
        ArrayList<Tariff> toDelete = new ArrayList<Tariff>();
        ArrayList<Tariff> temp = new ArrayList<Tariff>();
        Boolean exist = false;
        String result = "idlist:";
        String[] req = ids.split("\\;");

        synchronized (secondaryItems) {
            if (secondaryItems.size() > 0) {

                if (countIdEntries(ids) > 0) {
                    temp.clear();
                    for (int i = 0; i < req.length; i++) {
                        if (!"".equals(req[i])) {
                            String entry = "\\-";
                            if (req[i].indexOf("$") > 0) {
                                entry = "\\$";
                            }
                            String[] arr1 = req[i].split(entry);
                            String reqId = arr1[0];
                            String reqChecksum = arr1[1];
                            Boolean found = false;
                            for (Tariff item : secondaryItems) {
                                if (item.hasId() && item.hasChecks() && reqId.equals(item.getId())) {
                                    if (reqChecksum.equals(item.getChecks())) {
                                        temp.add(item);
                                        found = true;
                                        break;
                                    }
                                }
                            }

                            if (!found) {
                                result = result + reqId + ";";
                                exist = true;
                            }
                        }
                    }

                    // Appended whenever entries were checked, so a non-empty result here ends with
                    // two newline characters. If nothing was missing, exist stays false and "" is
                    // still returned.
                    result = result + "\n\n";

                    for (Tariff item : secondaryItems) {
                        String itId = item.getId();
                        String itChecksum = item.getChecks();
                        Boolean remove = true;
                        for (Tariff keptItem : temp) {
                            if (keptItem.hasId() && keptItem.hasChecks() && itId.equals(keptItem.getId())) {
                                if (itChecksum.equals(keptItem.getChecks())) {
                                    remove = false;
                                    break;
                                }
                            }
                        }
                        if (remove)
                            toDelete.add(item);
                    }

                    secondaryItems.removeAll(toDelete);
                    temp.clear();
                } else
                    secondaryItems.clear();// jestlize nic neprislo do listu

            } else if (countIdEntries(ids) > 0) {
                req = ids.split(("\\;"));
                result = "idlist:";

                for (int i = 0; i <= req.length - 1; i++) {
                    String entry = "\\-";
                    if (req[i].indexOf("$") > 0) {
                        entry = "\\$";
                    }
                    String[] arr1 = req[i].split(entry);
                    String reqId = arr1[0];
                    if (!"".equals(reqId)) {
                        result = result + reqId + ";";
                    }
                }

                exist = true;
            }
        }

        if (exist)
            return result;
        else
            return "";
    }

    /**
     * Odstrani prvek z primarni skupiny podle id
     *
     * @param id jednomistne id
     */
    public void removePrimaryItem(String id) {
        // Removes at most one record: the first whose id equals the argument. Duplicates stay, and
        // records lacking an id or a checksum are never matched.
        synchronized (primaryItems) {
            if (primaryItems.size() > 0) { // existuji nejaka data

                Tariff lstId = null;
                for (Tariff itItem : primaryItems) {
                    if (itItem.hasId() && itItem.hasChecks()) {
                        if (id.equals(itItem.getId())) {
                            lstId = itItem;
                            break;
                        }
                    }
                }

                // The removal happens after the loop so the list is not changed while it is being
                // iterated.
                if (lstId != null)
                    primaryItems.remove(lstId);
            }
        }
    }

    /**
     * Odstrani prvek z vedlejsi skupiny podle id
     *
     * @param id jednomistne id
     */
    public void removeSecondaryItem(String id) {

        // Same as removePrimaryItem, on secondaryItems under that list's own lock.
        synchronized (secondaryItems) {
            if (secondaryItems.size() > 0) {
                Tariff lstId = null;
                for (Tariff itItem : secondaryItems) {
                    if (itItem.hasId() && itItem.hasChecks()) {
                        if (id.equals(itItem.getId())) {
                            lstId = itItem;
                            break;
                        }
                    }
                }
                if (lstId != null)
                    secondaryItems.remove(lstId);
            }
        }
    }

}

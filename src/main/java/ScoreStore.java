import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Keeps the score table on the phone, as the one record of the record store that the score key
 * names.
 */
final class ScoreStore {
    /**
     * record is the table, then "$", then the key. A later save replaces the table.
     */
    static void save(String record) {
        int split = record.indexOf('$');
        byte[] table = record.substring(0, split).getBytes();
        try {
            RecordStore store = RecordStore.openRecordStore(record.substring(split + 1), true);
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            if (records.hasNextElement()) {
                store.setRecord(records.nextRecordId(), table, 0, table.length);
            } else {
                store.addRecord(table, 0, table.length);
            }
            records.destroy();
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

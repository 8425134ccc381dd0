import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * Keeps the chats of contacts that are removed while MXit.keepHistory is set. Each save adds
 * one record to the record store "hist": the contact's address, then the chat's last messages
 * in the form the save-chat form writes them (Message.compose).
 */
public final class HistoryStore {
    /**
     * Failures are ignored; the contact is removed either way.
     */
    public final void save(ChatScreen chat) {
        RecordStore store = null;
        try {
            Vector messages = Message.collect(50, chat.contact);
            byte[] file = Message.compose(messages, messages.size(), "");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(chat.contact.address);
            out.write(file);
            out.close();
            byte[] record = bytes.toByteArray();
            store = RecordStore.openRecordStore("hist", true);
            store.addRecord(record, 0, record.length);
        } catch (Exception e) {
        } finally {
            MXit.closeRecordStore(store);
        }
    }
}

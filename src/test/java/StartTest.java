import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StartTest
{
    @Test
    public void startReachesTheMainMenuThroughTheSoundQuestionAndSavesTheSettings() throws Exception
    {
        Phone phone = new Phone();
        Phone.await(() -> phone.state() == 5);
        phone.press(Phone.DOWN, Phone.SELECT);
        Phone.await(() -> phone.state() == 20);
        RecordStore store = RecordStore.openRecordStore("rO", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        int[] saved = new int[6];
        for (int i = 0; i < saved.length; i++)
            saved[i] = in.readInt();
        assertArrayEquals(new int[] { 0, 1, 1, 10, 1, 0 }, saved);
        assertEquals(phone.canvas, phone.current());
    }
}

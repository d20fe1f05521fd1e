import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.cldc.sms.Connection;

public class SmsPurchaseUnpaidTest {

    @Test
    public void aRefusedSendKeepsThePurchaseScreenWhoseBackLeadsToTheMenu() throws Exception {
        // Sends are not accepted here, so the stub refuses them.
        SmsPurchaseTest.playIntoThePurchase();

        // the eighth period is kept in the record store "time": periods, messages sent
        RecordStore store = RecordStore.openRecordStore("time", false);
        byte[] saved = store.getRecord(1);
        store.closeRecordStore();
        assertEquals(8, saved[0]);
        assertEquals(0, saved[1]);

        // the unpaid phone refuses the send: the screen stays and answers its keys
        Phone.press(Phone.FIRE);
        // After the refused send the screen still takes keys: back leads to the menu.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForState(1);
        // A refused send counts nothing.
        assertEquals(0, BaseCanvas.sentCount);
        assertEquals(0, Connection.SENT.size());

        // the next game asks again
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        // With nothing sent, the next game shows the purchase screen again.
        Phone.waitForState(102);
    }
}

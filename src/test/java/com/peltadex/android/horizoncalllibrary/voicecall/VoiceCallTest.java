package com.peltadex.android.horizoncalllibrary.voicecall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.peltadex.android.horizoncalllibrary.Messages;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.layout.MainActivity;
import com.peltadex.android.horizoncalllibrary.network.CallContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.util.List;

import stubserver.CallTable;

@RunWith(RobolectricTestRunner.class)
public class VoiceCallTest {

    private CallRig rig;

    @Before
    public void setUp() throws Exception {
        rig = new CallRig();
    }

    @After
    public void tearDown() throws Exception {
        rig.stop();
    }

    private List<String> callLog() throws Exception {
        return Files.readAllLines(Session.callLogFile().toPath());
    }

    @Test
    public void outboundCallRingsIsAnsweredCarriesVoiceAndHangsUp() throws Exception {
        rig.server.voip.lines.add("4479110001");

        rig.dial("4479110001");
        rig.waitForVoice();
        rig.waitFor("data shown", () -> rig.shown(R.id.textViewDataUsed).endsWith("KB"));
        rig.screen.findViewById(R.id.endCallButton).performClick();
        rig.waitForEnd();

        assertTrue(rig.played("android.resource://" + Session.packageName + "/raw/calling"));
        assertEquals("ENDED", rig.server.calls.byConversation(CallContext.call.conversationId).state);
        assertEquals("CallerHangUp", MainActivity.lastCallEndReason);
        String entry = callLog().get(callLog().size() - 1);
        assertTrue(entry, entry.startsWith("DIALLED\t4479110001\t"));
    }
}

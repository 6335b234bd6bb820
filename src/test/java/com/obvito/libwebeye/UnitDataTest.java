/*
 * Checks that unitData.Print logs every descriptive field at debug level under the tag
 * WebEye_unitData, one "label : value" line each, and that no line under that tag holds the
 * password or the id. The log is cleared first, so only lines from this call are examined.
 */
package com.obvito.libwebeye;

import static org.junit.Assert.*;

import android.util.Log;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UnitDataTest {

    @Test
    public void printLogsFieldsButNotCredentials() {
        unitData u = new unitData();
        u.dbId = "db-17";
        u.str_ip = "10.1.2.3";
        u.str_alias = "front door";
        u.num_port = 8080;
        u.str_model = "HD401";
        u.str_name = "cam-A";
        u.str_serial = "SN998877";
        u.cnt_channel = 16;
        u.wrs_server = "wrs.example";
        u.wrs_group = "grp9";
        u.discovery_type = "p2p";
        u.win_dvr = 1;
        // Both constants print as 1, as the expected "Expand : 1" and "NotiReceive : 1" lines
        // show.
        u.Expand = unitData.typeExpand_Expand;
        u.bFind = 1;
        u.NotiReceive = unitData.typeNoti_Receive;
        u.str_pw = "S3cretPw!";
        u.str_id = "adminUser";

        ShadowLog.clear();
        u.Print();
        List<String> msgs = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Lines under other tags are ignored; every kept line must be at debug level.
            if (!"WebEye_unitData".equals(item.tag)) continue;
            assertEquals(Log.DEBUG, item.type);
            msgs.add(item.msg);
        }
        for (String want : new String[] {"DB id : db-17", "IP : 10.1.2.3", "alias : front door",
                "Port : 8080", "model : HD401", "name : cam-A", "serial : SN998877",
                "count channel : 16", "server : wrs.example", "group : grp9",
                "discovery type : p2p", "win dvr : 1", "Expand : 1", "Find : 1", "NotiReceive : 1"}) {
            assertTrue("missing: " + want, msgs.contains(want));
        }
        // Credential values are checked by content, so they cannot appear under any label.
        for (String m : msgs) {
            assertFalse(m, m.contains("S3cretPw!") || m.contains("adminUser"));
        }
    }
}

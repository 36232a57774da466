/*
 * Checks how MaxMediationHandler.detect turns a MAX waterfall into a WaterfallInfo, and what
 * validate reports for each missing piece. The first test traces one five-layer waterfall through
 * ordering, TopOn name matching and current-layer lookup. The second builds infos by hand, with
 * one defect each.
 */
package com.applovin.mediation.topon.common;

import com.applovin.mediation.topon.MaxHost.Listener;
import com.applovin.mediation.topon.MaxHost.Waterfall;
import com.applovin.mediation.topon.adapt.MaxMediationHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WaterfallDetectionTest {

    @Test
    public void detectReadsMaxWaterfallInOrderAndFindsCurrentTopOnLayer() throws Exception {
        // The layers are given out of eCPM order, under two TopOn spellings and with a zero-eCPM
        // layer, so the sort, the name matching and the filtering are all exercised.
        Listener trigger = new Listener(new Waterfall("event-1")
                .layer("Pangle", "pangle-1", 0.001, "exact")
                .layer("TopOn ADX", "pl9_a", 0.003, "exact")
                .layer("TOPON", "pl8_b", 0.002, "estimated")
                .layer("AdMob", "admob-1", 0.004, "estimated")
                .layer("Unity", "unity-1", 0, "exact")
                .current("pl8_b", 0.002));
        Map<String, Object> options = new HashMap<>();
        options.put("key_format", "rv");
        // key_format rv in the options is what makes the format come out as REWARD_VIDEO.
        WaterfallInfo info = new MaxMediationHandler().detect("unit-1", "pl8", trigger, options);

        List<String> layers = new ArrayList<>();
        for (LayerInfo layer : info.getWaterfall()) {
            layers.add(layer.networkName + " " + layer.adUnit + " " + layer.getEcpm() + " " + layer.level + " " + layer.toponIndex);
        }
        // Expected: layers sorted by eCPM from high to low (4.0, 3.0, 2.0, 1.0), with Unity at 0
        // left out. Both TopOn spellings are named TopOn and lose the part after the underscore.
        // Level is 1 for exact and 2 for estimated. toponIndex counts TopOn layers from 0, and
        // every other layer gets -1.
        assertEquals(Arrays.asList("AdMob admob-1 4.0 2 -1", "TopOn pl9 3.0 1 0", "TopOn pl8 2.0 2 1", "Pangle pangle-1 1.0 1 -1"), layers);
        // The current layer is the same object as the list entry matched from pl8_b, not an equal
        // copy.
        assertSame(info.getWaterfall().get(2), info.getCurrentLayer());
        assertEquals("event-1", info.getRequestId());
        assertEquals(WaterfallInfo.LayerFormat.REWARD_VIDEO, info.getAdFormat());
        // validate returns false when nothing is wrong; the next test shows it returns true when
        // it finds a fault.
        assertFalse(info.validate());

        // The only layer has eCPM 0, so after filtering the list is empty and detect returns an
        // info that carries just this message.
        assertEquals("allLayerInfoList is empty", new MaxMediationHandler().detect("unit-1", "pl8",
                new Listener(new Waterfall("event-2").layer("TopOn", "pl8_b", 0, "exact")), options).getMessage());
    }

    @Test
    public void validateNamesWhatIsMissing() {
        // The first argument marks the layer as TopOn. The AdMob layer is not one, and the fifth
        // case relies on that.
        LayerInfo topOn = new LayerInfo(true, "TopOn", "pl1", 2.0, 1);
        LayerInfo other = new LayerInfo(false, "AdMob", "admob-1", 3.0, 2);
        List<LayerInfo> both = Arrays.asList(other, topOn);
        WaterfallInfo.LayerFormat inter = WaterfallInfo.LayerFormat.INTERSTITIAL;
        // Each info has one defect, in the order of the expected messages: message only, no
        // request id, no current layer, empty list, no TopOn layer, no format.
        WaterfallInfo[] infos = {
                new WaterfallInfo("json obj not found"),
                new WaterfallInfo("unit", null, inter, both, topOn, "", ""),
                new WaterfallInfo("unit", "event", inter, both, null, "", ""),
                new WaterfallInfo("unit", "event", inter, Collections.<LayerInfo>emptyList(), topOn, "", ""),
                new WaterfallInfo("unit", "event", inter, Collections.singletonList(other), other, "", ""),
                new WaterfallInfo("unit", "event", null, both, topOn, "", ""),
        };
        List<String> messages = new ArrayList<>();
        for (WaterfallInfo info : infos) {
            assertTrue(info.validate());
            messages.add(info.getMessage());
        }
        assertEquals(Arrays.asList("json obj not found", "error request id", "error cur layer", "error wf info",
                "error topon wf info", "error format"), messages);
    }
}

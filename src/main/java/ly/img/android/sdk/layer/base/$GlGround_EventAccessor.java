/*
 * Forwards layer-list background-colour events to GlGround views: each event, and each GlGround
 * inserted while the flag at index 125 of stateFlags is set, copies the settings' background
 * colour into that view's clear colour.
 */
package ly.img.android.sdk.layer.base;

import ly.img.android.events.$EventCall_LayerListSettings_BACKGROUND_COLOR;
import ly.img.android.events.$EventCall_LayerListSettings_STATE_REVERTED;
import ly.img.android.events.$EventSet;

@Deprecated
public class $GlGround_EventAccessor extends $EventSet
    implements $EventCall_LayerListSettings_BACKGROUND_COLOR<GlGround>, $EventCall_LayerListSettings_STATE_REVERTED {

    @Override
    public void onBackgroundColorEvent(Object obj) {
        onBackgroundColorChanged((GlGround) obj);
    }

    @Override
    public synchronized void insert(Object o) {
        GlGround obj = ((GlGround) o);
        super.insert(obj);

        if (stateFlags[125]) {
            obj.setBackgroundColor(getLayerListSettings());
        }
    }


    public void applyBackgroundColor(GlGround obj) {
        obj.setBackgroundColor(getLayerListSettings());
    }

    public void onBackgroundColorChanged(GlGround obj) {
        obj.setBackgroundColor(getLayerListSettings());
    }
}

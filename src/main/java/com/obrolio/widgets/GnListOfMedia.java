/*
 * Renders the media addresses of a DtMedia value as list rows. For audio rows it also wires a
 * play/stop checkbox, the duration, the creation time and a delete button. The gn:mediaType
 * attribute must be applied through invokeObrolioMethod before rows are built, because
 * onRowCreated switches on it. Play/stop buttons register uncheck callbacks in a shared list, and
 * starting playback dispatches them so other buttons uncheck. The app-wide player's completion
 * also dispatches them, and setData empties the list.
 */
package com.obrolio.widgets;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.ViewGroup;

import logging.Logger;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.MediaAddress;
import com.obrolio.entities.MediaType;
import com.obrolio.entities.datatypes.DtMedia;
import com.obrolio.layout.LayoutXmlInflater;
import com.obrolio.storage.GnValue;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.resources.ResourceManager;
import app.diagnostics.DateFormatter;
import app.diagnostics.LayoutUtils;
import utils.MediaPlaybackUtils;

/**
 * List widget showing the media addresses of a DtMedia value as rows. Audio rows get
 * creation time, duration, play/stop and delete controls.
 */
public class GnListOfMedia extends ExpandedListAdapter implements GnWidgetLifeCycle, GnWidgetDataChanges, ExpandedListAdapter.GnTableViewEvents, ExpandedListAdapter.RemoveRowClickListener {
    private final static String ATTRIB_MEDIA_TYPE = "gn:mediaType";
    private final static String TAG = GnListOfMedia.class.getName();
    /**
     * Callbacks that uncheck a play/stop button. Buttons add them as they are toggled, each
     * setData empties the list, and dispatch fires them in registration order.
     */
    private List<MediaPlayerEvents> gnMediaPlayerEventsRecievers = new ArrayList<MediaPlayerEvents>();

    private MediaType mediaType;

    public GnListOfMedia(Context context) {
        super(context);
    }

    @Override
    public boolean invokeObrolioMethod(String methodName, View methodOwner, String parameterName, String parameterValue, LayoutXmlInflater parentScopeInflater) {
        // The superclass gets the first chance at every attribute, and its result is returned for
        // anything other than gn:mediaType.
        boolean isHandled = super.invokeObrolioMethod(methodName, methodOwner, parameterName, parameterValue, parentScopeInflater);
        switch (parameterName) {
            case ATTRIB_MEDIA_TYPE:
                // Converts the attribute text to a plain String before mapping it to a MediaType.
                // This branch reports the attribute as handled whatever the superclass returned.
                mediaType = MediaType.getMediaTypeByValue(new SpannableStringBuilder(parameterValue).toString());
                return true;
            default:
                return isHandled;
        }
    }

    private interface MediaPlayerEvents {
        void onMediaStoped();
    }

    private void addMediaPlayerEventsListener(MediaPlayerEvents mpEvent) {
        if (mpEvent != null) {
            // Only the same instance counts as a duplicate. Each button toggle creates a new
            // lambda, so each toggle adds an entry.
            if (!gnMediaPlayerEventsRecievers.contains(mpEvent)) {
                gnMediaPlayerEventsRecievers.add(mpEvent);
            }
        }
    }

    public void clearMediaPlayerEventsListeners() {
        gnMediaPlayerEventsRecievers.clear();
    }

    public void dispatchMediaPlayerEventsListeners() {
        // Iterates over a copy because each callback calls setChecked, which can re-enter a
        // checkbox listener that adds to the live list while it is being walked.
        ArrayList<MediaPlayerEvents> receivers = new ArrayList<>(gnMediaPlayerEventsRecievers);
        for (MediaPlayerEvents r : receivers) {
            r.onMediaStoped();
        }
    }

    public void resetAllIconsToStop() {
        // Unchecks every registered play/stop button by firing the same callbacks used on stop.
        dispatchMediaPlayerEventsListeners();
    }

    @Override
    public void onSetTagComplete(Object tag) {
        super.onSetTagComplete(tag);
        // Registers this widget for its own row-creation events, so onRowCreated wires each row.
        this.addGnTableViewEventsListener(this);

        // The completion listener sits on the application-wide media player, which outlives the
        // widget. Holding the widget weakly keeps the player from keeping it reachable, and once
        // it is collected, completion does nothing.
        final WeakReference<GnListOfMedia> widgetRef = new WeakReference<>(this);
        ObrolioLauncherApplication.getMediaPlayer().setOnCompletionListener(mediaPlayer -> {
            GnListOfMedia widget = widgetRef.get();
            if (widget != null) {
                widget.dispatchMediaPlayerEventsListeners();
            }
        });
    }

    @Override
    public void onRemoveRowClick(final int position) {
        removeRow(position);
    }

    @Override
    public void onRowCreated(final int position, View rowView, Object object) {
        MediaAddress ma;
        Set<String> idSet = new HashSet<String>();

        // Only AUDIO rows get controls; other media types keep the row as the superclass built it.
        switch (mediaType) {
            case AUDIO:
                ma = (MediaAddress) object;

                idSet.add("listOfMediaTimeOfCreation");
                idSet.add("listOfMediaDuration");
                idSet.add("listOfMediaPlayStop");
                idSet.add("listOfMediaDelete");
                // Finds the four named child views of the row and wires only those found, so a
                // layout lacking one just skips that case.
                for (Map.Entry<String, View> entry : ((Map<String, View>) LayoutUtils.mapViewsByName((ViewGroup) rowView, idSet)).entrySet()) {
                    switch (entry.getKey()) {
                        case "listOfMediaPlayStop":
                            final GnCheckBox gnMediaBtn = ((GnCheckBox) entry.getValue());
                            gnMediaBtn.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                                // Registered on every toggle, so a later dispatch can uncheck this
                                // button.
                                addMediaPlayerEventsListener(() -> gnMediaBtn.setChecked(false));
                                if (isChecked) {
                                    //all need to be stoped (dispatched) and started media needs to be put in callback
                                    dispatchMediaPlayerEventsListeners();
                                    gnMediaBtn.setChecked(true);
                                    MediaPlaybackUtils.playAudio(ma);
                                } else {
                                    gnMediaBtn.setChecked(false);
                                    // Unchecking stops the shared player, whatever it is playing.
                                    ObrolioLauncherApplication.getMediaPlayer().stop();
                                }
                            });
                            break;
                        case "listOfMediaDuration":
                            ((GnTextView) entry.getValue()).setText(ma.getDuration() + ResourceManager.getInstance().getString("@string/$gnListOfMediaDurationSeconds"));
                            break;
                        case "listOfMediaDelete":
                            ((GnButton) entry.getValue()).setOnClickListener(new RemoveRowClick(this, position));
                            break;
                        case "listOfMediaTimeOfCreation":
                            ((GnTextView) entry.getValue()).setText(DateFormatter.format(ma.getTimeOfCreation(), ResourceManager.getInstance().getString("@string/$gnListOfMediaTimeFormat"), null, null));
                            break;
                    }
                }
                break;
            default:
                break;
        }

    }

    @Override
    public boolean setData(GnValue gnValue) {
        // Clears callbacks before the superclass rebuilds the rows, so later dispatches no longer
        // reach buttons of the old rows.
        this.clearMediaPlayerEventsListeners();
        if (gnValue != null) {
            // A non-DtMedia value is only logged. Both branches pass the value, null included, to
            // the superclass.
            if (!(gnValue instanceof DtMedia)) {
                Logger.log(Logger.LogCategory.GNVALUE, TAG, "Value not set by setData, value is not of type DtMedia");
                return super.setData(gnValue);
            }
        }
        return super.setData(gnValue);
    }
}

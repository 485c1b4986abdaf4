package com.ixravio.healthelife_android.libraries.hldownloadmanagerlib;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.CalendarContract;
import android.widget.Toast;

import com.ixravio.healthelife_android.R;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.data.ParserException;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.ComponentList;
import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.util.CompatibilityHints;

/**
 * HLCalendarIntent.java
 *
 * This class is responsible for creating the processing to open the .ICS files outside the app
 */


public class HLCalendarIntent {
    /**
     * The Uri read by getCalendarEvents is fixed at construction.
     */
    private Uri uri;
    private Context context;

    public HLCalendarIntent(Uri uri, Context context) {
        this.uri = uri;
        this.context = context;
    }

    /**
     * Obtains an input stream from a ics file
     *
     * @param uri {@link Uri} from the file
     * @return FileInputStream, or null if the file could not be opened
     */
    public FileInputStream getStreamFromOtherSource(Uri uri) {
        // Stays null when the file can't be opened. The failure is logged and null is returned, so
        // callers must handle null.
        FileInputStream fileInputStream = null;
        ContentResolver contentResolver = context.getApplicationContext().getContentResolver();
        try {
            ParcelFileDescriptor parcelFileDescriptor = contentResolver.openFileDescriptor(uri, "r");
            // The caller owns the returned stream; closing it also closes the file descriptor.
            fileInputStream = new ParcelFileDescriptor.AutoCloseInputStream(parcelFileDescriptor);
        } catch (FileNotFoundException e) {
            Map<String, Object> params = new HashMap<String, Object>() {{
                put("download", "error");

            }};
            HLDownLoadListener.logger.logHandledException(e, params);
        }
        return fileInputStream;
    }

    /**
     * Parses the file given at construction and starts one insert activity for each VEVENT in it.
     */
    public void openCalendarEvent() throws IOException, ParserException {
        startIntent(getCalendarEvents());
    }

    /**
     * This method gets the Events from the calendar object
     *
     * @return {@link Iterator} over the VEVENT components
     * @throws IOException     if an InputStream can't be created to the passed Uri
     * @throws ParserException if the creation of the Calendar object throws an error
     */
    public Iterator getCalendarEvents() throws IOException, ParserException {
        // This is a process-wide ical4j setting, so it also affects every later CalendarBuilder.
        // Relaxed unfolding accepts folded lines that don't strictly follow the iCalendar folding
        // rules.
        CompatibilityHints.setHintEnabled("ical4j.unfolding.relaxed", true);
        CalendarBuilder calendarBuilder = new CalendarBuilder();
        Calendar calendar;
        try (FileInputStream fileInputStream = getStreamFromOtherSource(uri)) {
            if (fileInputStream == null) throw new FileNotFoundException(uri.toString());
            calendar = calendarBuilder.build(fileInputStream);
        }
        // Only VEVENT components are kept. Any other components in the file are ignored.
        ComponentList componentList = calendar.getComponents(Component.VEVENT);

        return componentList.iterator();
    }


    public void startIntent(Iterator itr) {
        /* We loop through the Iterator getting each Component and calling Intent Calendar
          Pass to the client the Attributes and Data of the current event
          */
        while (itr.hasNext()) {
            // The list holds only VEVENT components, so the cast to VEvent holds.
            VEvent event = (VEvent) itr.next();
            // creates a new intent to open the device calendar

            final Intent calendarIntent = new Intent(Intent.ACTION_INSERT)
                    .setType("vnd.android.cursor.item/event");

            //We check if event has elements
            if (event.getStartDate() != null) {
                // The start is put both as the insert extra and as the DTSTART column, in epoch
                // milliseconds.
                calendarIntent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, event.getStartDate().getDate().getTime());
                calendarIntent.putExtra(CalendarContract.Events.DTSTART, event.getStartDate().getDate().getTime());
            }
            if (event.getEndDate() != null) {
                calendarIntent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, event.getEndDate().getDate().getTime());
                calendarIntent.putExtra(CalendarContract.Events.DTEND, event.getEndDate().getDate().getTime());
            }
            if (event.getSummary() != null) {
                calendarIntent.putExtra(CalendarContract.Events.TITLE, event.getSummary().getValue());
            }
            if (event.getDescription() != null) {
                calendarIntent.putExtra(CalendarContract.Events.DESCRIPTION, event.getDescription().getValue());
            }
            if (event.getLocation() != null) {
                calendarIntent.putExtra(CalendarContract.Events.EVENT_LOCATION, event.getLocation().getValue());
            }
            // The recurrence rule is copied as text, so a repeating event is inserted as
            // repeating.
            if (event.getProperty(Property.RRULE) != null) {
                Property property = event.getProperty(Property.RRULE);
                calendarIntent.putExtra(CalendarContract.Events.RRULE, property.getValue());
            }
            //make the event visible only in the private calendar
            calendarIntent.putExtra(CalendarContract.Events.ACCESS_LEVEL, CalendarContract.Events.ACCESS_PRIVATE);

            // Each event launches its own activity. Without a calendar app, one toast is shown per
            // event and the loop continues.
            try {
                context.startActivity(calendarIntent);
            } catch (ActivityNotFoundException ex) {
                HLDownLoadListener.logger.logUserAction("download", "activity_not_found", null);
                Toast.makeText(context, R.string.CALENDAR_FILE_OPEN_FAIL, Toast.LENGTH_LONG).show();
            }
        }
    }
}

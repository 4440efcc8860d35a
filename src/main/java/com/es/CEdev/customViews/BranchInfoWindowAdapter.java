/*
 * Builds the Google Maps info window for a branch marker. getInfoWindow decodes the branch JSON
 * carried in the marker snippet into the branch field and returns null, so the map keeps its
 * default frame and then asks getInfoContents for the inner view. getInfoContents inflates a
 * layout and fills it with the name, full address, distance and today's opening hours from that
 * field. The two calls depend on that order for each marker. Distance and time formatting come
 * from the controller obtained through the service locator.
 */
package com.es.CEdev.customViews;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.es.Baker.R;
import com.es.CEdev.controller.BranchInformationController;
import com.es.CEdev.models.branch.Branch;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.RobotoTypefaces;
import com.google.android.gms.maps.GoogleMap;
import com.google.gson.Gson;

import java.text.ParseException;
import java.util.Calendar;

public class BranchInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
    LayoutInflater inflater;
    Typeface titleTypeface;
    Typeface bodyTypeface;
    Context context;
    Branch branch;

    public BranchInfoWindowAdapter(Context context) {
        this.context = context;
    }

    // Parses the branch stored as JSON in the marker and lets the default frame be used
    @Override
    public View getInfoWindow(com.google.android.gms.maps.model.Marker marker) {
        String branchJson = marker.getSnippet();
        // The parsed branch is kept in a field because getInfoContents() reads it, so it shows whichever marker
        // was handed to getInfoWindow() most recently.
        branch = new Gson().fromJson(branchJson, Branch.class);
        return null;
    }

    @Override
    public View getInfoContents(com.google.android.gms.maps.model.Marker marker) {
        // The layout is inflated without a parent because the map uses the returned view directly
        // and does not add it to a container.
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = inflater.inflate(R.layout.branch_info_view, null);

        titleTypeface = RobotoTypefaces.getRegular(context);
        bodyTypeface = RobotoTypefaces.getBold(context);

        TextView titleView = (TextView)rootView.findViewById(R.id.branch_info_view_title);
        titleView.setText(branch.branchName);

        TextView addressView = (TextView)rootView.findViewById(R.id.branch_info_view_address);
        addressView.setTypeface(bodyTypeface);
        addressView.setText(branch.address.getFullAddress());

        TextView distanceView = (TextView)rootView.findViewById(R.id.branch_info_view_distance);
        // This controller is used twice: for the distance text here, and for formatting the
        // opening and closing times in showHours.
        BranchInformationController branchController = AppServiceLocator.getInstance().getCartService(context);
        distanceView.setText(branchController.formatDistanceForBranch(branch));
        distanceView.setTypeface(bodyTypeface);

        TextView hoursView = (TextView)rootView.findViewById(R.id.branch_info_view_hours);
        showTodayHours(branchController, hoursView);

        return rootView;
    }

    /**
     * Uses the device's default Calendar to pick the open and close strings for the current
     * weekday and passes them to showHours. For example, on a Wednesday DAY_OF_WEEK equals
     * Calendar.WEDNESDAY, so getWedOpen and getWedClose are used. If formatting throws a
     * ParseException, the stack trace is printed and the hours view keeps the text it had from the
     * layout.
     */
    private void showTodayHours(BranchInformationController branchController, TextView hoursView) {
        Calendar cal = Calendar.getInstance();

        try {
            switch( cal.get( Calendar.DAY_OF_WEEK ))
            {
                case Calendar.SUNDAY:
                    showHours(branchController, hoursView, (String)branch.hours.getSunOpen(), (String)branch.hours.getSunClose());
                    break;

                case Calendar.MONDAY:
                    showHours(branchController, hoursView, branch.hours.getMonOpen(), branch.hours.getMonClose());
                    break;

                case Calendar.TUESDAY:
                    showHours(branchController, hoursView, branch.hours.getTueOpen(), branch.hours.getTueClose());
                    break;

                case Calendar.WEDNESDAY:
                    showHours(branchController, hoursView, branch.hours.getWedOpen(), branch.hours.getWedClose());
                    break;

                case Calendar.THURSDAY:
                    showHours(branchController, hoursView, branch.hours.getThuOpen(), branch.hours.getThuClose());
                    break;

                case Calendar.FRIDAY:
                    showHours(branchController, hoursView, branch.hours.getFriOpen(), branch.hours.getFriClose());
                    break;

                case Calendar.SATURDAY:
                    showHours(branchController, hoursView, branch.hours.getSatOpen(), branch.hours.getSatClose());
                    break;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Both times are formatted before setText runs. If either one fails to parse, the exception
     * propagates and the view is left unchanged. The format string receives the start time as its
     * first argument and the end time as its second.
     */
    private void showHours(BranchInformationController branchController, TextView hoursView, String start, String end) throws ParseException {
        String startTime = branchController.formatTime(start);
        String endTime = branchController.formatTime(end);
        hoursView.setText(context.getString(R.string.branch_info_hours_format, startTime, endTime));
    }
}

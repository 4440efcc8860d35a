/*
 * Switches a list screen between a failure state and a content state by toggling the RecyclerView
 * and fixed-id views inside a root view. Those views are a failure message, a retry button, an
 * empty-data image and optional footer or action views. The show*Failure methods hide the list and
 * show a message or an image; the showList methods hide the message and show the list. Each call
 * sets only the views it names, so any view it leaves alone keeps its earlier state.
 */
package com.es.CEdev.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.RecyclerView;

import com.es.Baker.R;

public class ListStateViews {
        /**
         * Hides the list, shows the styled message and hides the retry button, leaving the
         * empty-data image as it was.
         */
        public static void showTextFailure(View view,RecyclerView recyclerView, Typeface typeface, String errorMessage) {
            recyclerView.setVisibility(View.GONE);
            TextView tv = view.findViewById(R.id.tv_failure_message_truck_list);
            tv.setTypeface(typeface);
            tv.setText(errorMessage);
            tv.setVisibility(View.VISIBLE);
            Button btnRetry = view.findViewById(R.id.btn_retry_action);
            btnRetry.setVisibility(View.GONE);
        }

        /**
         * Also hides the footer, so the message is the only content left.
         */
        public static void showTextFailureStyled(View view,RecyclerView recyclerView, TextView footerView, Typeface typeface, String errorMessage) {
            recyclerView.setVisibility(View.GONE);
            footerView.setVisibility(View.GONE);
            TextView tv = view.findViewById(R.id.tv_failure_message_truck_list);
            tv.setTypeface(typeface);
            tv.setText(errorMessage);
            tv.setVisibility(View.VISIBLE);
            Button btnRetry = view.findViewById(R.id.btn_retry_action);
            btnRetry.setVisibility(View.GONE);
        }

        /**
         * Shows an image from imageUrl in place of text, loaded through the resource manager from
         * AppServiceLocator. The image view is made visible right after the load starts, before
         * the image arrives.
         */
        public static void showImageFailure(Context context, View view, RecyclerView recyclerView, String imageUrl) {
            recyclerView.setVisibility(View.GONE);
            TextView tv = view.findViewById(R.id.tv_failure_message_truck_list);
            tv.setVisibility(View.GONE);
            ImageView iv = view.findViewById(R.id.no_list_data_image);
            AppServiceLocator.getInstance()
                             .getResourceManager(context)
                             .loadUrl(context, imageUrl, iv);
            iv.setVisibility(View.VISIBLE);
            Button btnRetry = view.findViewById(R.id.btn_retry_action);
            btnRetry.setVisibility(View.GONE);
        }

        /**
         * Sets no typeface, and hides the empty-data image so only the message shows.
         */
        public static void showTextFailureNoImage(View view, RecyclerView recyclerView, String errorMessage) {
            recyclerView.setVisibility(View.GONE);
            TextView tv = view.findViewById(R.id.tv_failure_message_truck_list);
            tv.setVisibility(View.VISIBLE);
            tv.setText(errorMessage);
            ImageView iv = view.findViewById(R.id.no_list_data_image);
            iv.setVisibility(View.GONE);
            Button btnRetry = view.findViewById(R.id.btn_retry_action);
            btnRetry.setVisibility(View.GONE);
        }

        /**
         * Also hides the caller's action button along with the list.
         */
        public static void showTextFailureWithButton(View view, RecyclerView recyclerView, String errorMessage, AppCompatButton btnAction) {
            recyclerView.setVisibility(View.GONE);
            btnAction.setVisibility(View.GONE);
            TextView tv = view.findViewById(R.id.tv_failure_message_truck_list);
            tv.setVisibility(View.VISIBLE);
            tv.setText(errorMessage);
            ImageView iv = view.findViewById(R.id.no_list_data_image);
            iv.setVisibility(View.GONE);
            Button btnRetry = view.findViewById(R.id.btn_retry_action);
            btnRetry.setVisibility(View.GONE);
        }

        /**
         * These content methods hide btn_retry_action_truck, while the failure methods hide
         * btn_retry_action, so the layout needs both ids. elementId names an extra view, such as a
         * footer, that is always made visible.
         */
        public static void showListById(View view, RecyclerView recyclerView, @IdRes int elementId) {
            TextView tv = view.findViewById(R.id.tv_failure_message_truck_list);
            tv.setVisibility(View.GONE);
            Button btnRetry = view.findViewById(R.id.btn_retry_action_truck);
            btnRetry.setVisibility(View.GONE);
            ImageView iv = view.findViewById(R.id.no_list_data_image);
            iv.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            View e = view.findViewById(elementId);
            e.setVisibility(View.VISIBLE);
        }

        /**
         * Works like showListById, but shows or hides the extra view according to isFooterVisible.
         */
        public static void showListByIdToggle(View view, RecyclerView recyclerView, @IdRes int elementId, boolean isFooterVisible) {
            TextView tv = view.findViewById(R.id.tv_failure_message_truck_list);
            tv.setVisibility(View.GONE);
            Button btnRetry = view.findViewById(R.id.btn_retry_action_truck);
            btnRetry.setVisibility(View.GONE);
            ImageView iv = view.findViewById(R.id.no_list_data_image);
            iv.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            if (isFooterVisible) {
                View e = view.findViewById(elementId);
                e.setVisibility(View.VISIBLE);
            } else {
                View e = view.findViewById(elementId);
                e.setVisibility(View.GONE);
            }
        }

        /**
         * Does not touch the empty-data image, so an image shown by showImageFailure stays
         * visible.
         */
        public static void showListOnly(View view, RecyclerView recyclerView) {
            TextView tv = view.findViewById(R.id.tv_failure_message_truck_list);
            tv.setVisibility(View.GONE);
            Button btnRetry = view.findViewById(R.id.btn_retry_action_truck);
            btnRetry.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }

        /**
         * The footer is only ever shown here and never hidden, so a footer already visible stays
         * visible when the flag is false.
         */
        public static void showListWithOptionalText(View view, RecyclerView recyclerView, TextView footerView, boolean isPageFooterVisible) {
            TextView tv = view.findViewById(R.id.tv_failure_message_truck_list);
            tv.setVisibility(View.GONE);
            Button btnRetry = view.findViewById(R.id.btn_retry_action_truck);
            btnRetry.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            if (isPageFooterVisible) {
                footerView.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Shows the caller's action button with the list, reversing what showTextFailureWithButton
         * hides.
         */
        public static void showListWithButton(View view, RecyclerView recyclerView, AppCompatButton btnAction) {
            TextView tv = view.findViewById(R.id.tv_failure_message_truck_list);
            tv.setVisibility(View.GONE);
            Button btnRetry = view.findViewById(R.id.btn_retry_action_truck);
            btnRetry.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            btnAction.setVisibility(View.VISIBLE);
        }
    }

/*
 * Shows the student's profile and their form answers, first from a copy cached in shared
 * preferences and then from two server calls. At view creation the cached UserInfo fills the fixed
 * text views while a getStudentProfile request runs; that request runs again on every resume. Its
 * response overwrites the shared profile object, writes it back under the same "userProfile" key,
 * and refreshes the text views and picture. Each resume also sends getFormDetails, whose response
 * clears and rebuilds a column of label-and-value rows, one per returned field. The edit link
 * either refuses, when the comma-separated "status" preference lists "Profile", or opens
 * EditProfileActivity with the last fetched picture URL.
 */
package com.taldezo.erpandroidapp.ui.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.taldezo.erpandroidapp.DrawerActivity;
import com.taldezo.erpandroidapp.R;
import com.taldezo.erpandroidapp.domain.UserInfo;
import com.taldezo.erpandroidapp.domain.service.java.EdoServiceRequest;
import com.taldezo.erpandroidapp.domain.service.java.EdoServiceResponse;
import com.taldezo.erpandroidapp.domain.service.java.EdoStudent;
import com.taldezo.erpandroidapp.domain.service.java.Fields;
import com.taldezo.erpandroidapp.domain.service.java.Form;
import com.taldezo.erpandroidapp.util.FirebaseUtil;
import com.taldezo.erpandroidapp.util.RequestQueueProvider;
import com.taldezo.erpandroidapp.util.ServiceUtil;
import com.taldezo.erpandroidapp.util.Utils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lifecycle order matters here: onAttach stores ctx, onCreateView reads the cache, binds the views
 * and fills them, and onResume then sends both requests. Both listeners write into fields bound in
 * onCreateView.
 */
public class ProfileFragment extends Fragment {
    /**
     * Hidden in onCreateView. In this class only the profile success listener shows it, so with no
     * cached profile no request is sent and it stays hidden behind the spinner.
     */
    LinearLayout containerLayout;
    /**
     * Set in onAttach, which the framework calls before onCreateView, so the preference read and
     * the first request there can use it. Also used for the edit intent, the request queue and the
     * Picasso placeholder.
     */
    Context ctx;
    /**
     * Starts empty so the edit check lets the user through when no "status" preference is stored.
     * onCreateView may replace it with the fixed-size list returned by Arrays.asList, which is
     * only read, never changed.
     */
    private List<String> fieldsList = new ArrayList<>();
    private TextView casteProfileText;
    private TextView dobProfileText;
    private TextView editProfile;
    private TextView emailProfileText;
    private LinearLayout formContainer;
    private TextView genderProfileText;
    private TextView mobileProfileText;
    private TextView nameProfileText;
    private TextView parentMob;
    /**
     * The cached user, loaded once per view creation. The profile response overwrites its name,
     * contact, roll number and picture fields on this same object, but never its id, token or
     * formId, which therefore always come from the cache.
     */
    private UserInfo profile;
    private ImageView profileImg;
    private TableLayout profileTableLayout;
    /**
     * Null until a profile response arrives, so an edit tap before then passes null as the
     * "profileUrl" extra.
     */
    private String profileUrl;
    /**
     * Made visible in onCreateView; hidden again by the profile success listener or by a form
     * response that holds at least one field.
     */
    private ProgressBar progress;
    /**
     * Written only by the profile response. setupData does not touch it, so it shows the layout's
     * own text until that response arrives.
     */
    private TextView rollNumber;
    private TextView usernameProfileText;

    /**
     * The framework recreates fragments through a public no-argument constructor, so every piece
     * of state here comes from preferences and the server rather than from constructor arguments.
     */
    public ProfileFragment() {
    }

    /**
     * Used by the profile listener's log lines; the form listener logs under the literal string
     * "TAG" instead.
     */
    private static final String TAG = "ProfileFragment";
    private FirebaseAnalytics firebaseAnalytics;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself; attaching it here as well would add it twice.
        View root = inflater.inflate(R.layout.fragment_profile, container, false);
        // Reads the same "userProfile" key that the profile response writes, so a later view
        // creation starts from the last fetched data. The null checks in setupData,
        // fetchProfileDetails and showForms cover the case where no profile is found.
        profile = Utils.getSharedPrefsJson(ctx, UserInfo.class, "userProfile");
        // Sent before the view lookups below; onResume, which follows on first display, calls it
        // again.
        fetchProfileDetails();
        // "status" is stored as one comma-separated String; null means no restrictions were stored
        // and fieldsList stays empty.
        String status = (String) Utils.getSharedPrefsValue(getContext(), "String", "status");
        if (status != null) {
            // split does not trim, so "Fees,Profile" gives ["Fees", "Profile"] and blocks editing,
            // while "Fees, Profile" gives " Profile", which does not equal "Profile" and leaves
            // editing open.
            fieldsList = Arrays.asList(status.split(","));
        }
        progress = root.findViewById(R.id.profile_progress);
        progress.setVisibility(View.VISIBLE);
        FirebaseUtil.setCurrentScreen(getActivity(), ProfileFragment.this);
        nameProfileText = root.findViewById(R.id.nameProfileText);
        usernameProfileText = root.findViewById(R.id.usernameProfileText);
        mobileProfileText = root.findViewById(R.id.mobileProfileText);
        emailProfileText = root.findViewById(R.id.emailProfileText);
        dobProfileText = root.findViewById(R.id.dobProfileText);
        casteProfileText = root.findViewById(R.id.casteProfileText);
        genderProfileText = root.findViewById(R.id.genderProfileText);
        editProfile = root.findViewById(R.id.edit_profile);
        rollNumber = root.findViewById(R.id.user_roll_num);
        parentMob = root.findViewById(R.id.mobileParents);
        profileImg = root.findViewById(R.id.profile_image);
        containerLayout = root.findViewById(R.id.container);
        formContainer = root.findViewById(R.id.dynamic_container);


        // The content stays hidden behind the spinner until the profile success listener swaps the
        // two.
        containerLayout.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);
        // Must come after the lookups above because it writes into those views; it shows the
        // cached values while the request is still in flight.
        setupData();
        editProfile.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // a "Profile" entry in the stored status list blocks editing
                if (fieldsList != null && fieldsList.size() > 0 && fieldsList.contains("Profile")) {
                    Utils.createToast(getContext(), "You don't have privileges to edit profile");
                } else {
                    // Built with ctx from onAttach, so it needs the fragment to be attached, which
                    // it is whenever its view can be clicked.
                    Intent intent = new Intent(ctx, EditProfileActivity.class);
                    // Carries the picture URL from the last profile response, or null if none has
                    // arrived yet.
                    intent.putExtra("profileUrl", profileUrl);
                    // Started on the activity, so the result with PROFILE_UPDATE_REQUEST_CODE goes to the
                    // activity's onActivityResult, not to this fragment. Edits still show here
                    // because onResume fetches the profile again when the screen returns.
                    requireActivity().startActivityForResult(intent, DrawerActivity.PROFILE_UPDATE_REQUEST_CODE);
                }
            }
        });
        return root;
    }

    /**
     * Copies the cached profile into the fixed text views so something shows before the network
     * answers. Roll number and picture are left for the response. With no cached profile it
     * returns and the views keep their layout text.
     */
    private void setupData() {
        if (profile == null)
            return;
        // Shows firstName. The response listener stores the server's name value into firstName, so
        // once the cache is refreshed this view gets that value on the next creation.
        nameProfileText.setText(profile.getFirstName());
        emailProfileText.setText(profile.getEmail());
        casteProfileText.setText(profile.getCaste());
        genderProfileText.setText(profile.getGender());
        dobProfileText.setText(profile.getDob());
        mobileProfileText.setText(profile.getPhone());
        parentMob.setText(profile.getParentMobile());

    }

    /**
     * Runs after onCreateView on first display and again on each return to this screen, for
     * example from EditProfileActivity, so both the profile and the form requests are sent every
     * time the fragment resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Refetching here is what brings edits made in EditProfileActivity onto this screen.
        fetchProfileDetails();
        showForms();
    }

    /**
     * Sends one getStudentProfile request built from the cached id and universal token. It needs a
     * cached profile with a non-null id; without one it only shows a toast, sends nothing, and the
     * spinner and hidden content stay as they are.
     */
    private void fetchProfileDetails() {
        if (profile == null || profile.getId() == null) {
            // Also fires on every resume while the cache is missing, so the toast appears each
            // time the screen returns.
            Utils.createToast(getContext(), "Something went wrong , kindly login again ! ");
            return;
        }

        EdoServiceRequest edoServiceRequest = new EdoServiceRequest();
        EdoStudent student = new EdoStudent();
        // Only id and token are sent; the server identifies the student from these two values.
        student.setId(profile.getId());
        student.setToken(profile.getUniversalToken());
        edoServiceRequest.setStudent(student);
        // "getStudentProfile" is the operation name handed to ServiceUtil; a successful reply goes
        // to createMyReqSuccessListener.
        StringRequest myReq = ServiceUtil.getStringRequest("getStudentProfile", createMyReqSuccessListener(), ServiceUtil.createMyReqErrorListener(progress, getActivity()), edoServiceRequest);
        // The request is only queued here; the method returns at once and the listener runs when
        // the reply is delivered.
        RequestQueueProvider.getInstance(ctx).getRequestQueue().add(myReq);
    }

    /**
     * Handles the profile reply: reveals the content, then, only for an ok reply that carries a
     * student, updates the cached profile, saves it, and refreshes the text views and the picture.
     */
    private Response.Listener<String> createMyReqSuccessListener() {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                // The spinner and content are swapped before the reply is parsed, so even a reply
                // that is not ok reveals the content, showing the cached values setupData wrote.
                progress.setVisibility(View.GONE);
                containerLayout.setVisibility(View.VISIBLE);
                Log.d(TAG, "onResponse: updateProfile response" + response);
                // isResponseOk decides whether anything below runs; a failed check leaves every
                // view and the cache untouched.
                EdoServiceResponse profileResponse = Utils.convertJson(EdoServiceResponse.class, response);
                if (ServiceUtil.isResponseOk(profileResponse)) {
                    // A reply with no student object also leaves the cached values on screen.
                    if (profileResponse.getStudent() != null) {
                        Log.d(TAG, "onResponse: profile response is " + profileResponse.getStudent());
                        // The profile object is updated field by field before it is saved, so the
                        // JSON written below already holds the new values.
                        profile.setFirstName(profileResponse.getStudent().getName());
                        profile.setEmail(profileResponse.getStudent().getEmail());
                        profile.setCaste(profileResponse.getStudent().getCasteCategory());
                        profile.setGender(profileResponse.getStudent().getGender());
                        profile.setDob(profileResponse.getStudent().getDob());
                        profile.setPhone(profileResponse.getStudent().getPhone());
                        profile.setRollNo(profileResponse.getStudent().getRollNo());
                        profile.setParentMobile(profileResponse.getStudent().getParentMobileNo());
                        // Kept in a field because the edit click needs it later, outside this
                        // listener.
                        profileUrl = profileResponse.getStudent().getProfilePic();
                        profile.setProfilePic(profileUrl);
                        // Serialises the whole profile, including the id, token and formId read
                        // from the cache, so the stored record keeps them while the shown fields
                        // are replaced. onCreateView reads this key back on the next creation.
                        Utils.saveToSharedPrefs(ctx, "userProfile", new Gson().
                                toJson(profile), "string");
                        // The views are set straight from the reply rather than from profile; the
                        // values are the same ones just copied into it.
                        rollNumber.setText(profileResponse.getStudent().getRollNo());
                        nameProfileText.setText(profileResponse.getStudent().getName());
                        emailProfileText.setText(profileResponse.getStudent().getEmail());
                        casteProfileText.setText(profileResponse.getStudent().getCasteCategory());
                        genderProfileText.setText(profileResponse.getStudent().getGender());
                        dobProfileText.setText(profileResponse.getStudent().getDob());
                        mobileProfileText.setText(profileResponse.getStudent().getPhone());
                        parentMob.setText(profileResponse.getStudent().getParentMobileNo());
                        Log.d(TAG, "onResponse: profile response is " + profileResponse.getStudent());
                        // The text views above are set either way, but the picture is loaded only
                        // while the fragment is still attached, because the placeholder reads
                        // resources through ctx.
                        if (isAdded()) {
                            // A picture URL that is null or empty, for example "", takes the else
                            // branch and shows the round_img drawable.
                            if (profileResponse.getStudent().getProfilePic() != null &&
                                    !TextUtils.isEmpty(profileResponse.getStudent().getProfilePic())) {
                                // round_img shows as a placeholder while Picasso downloads the
                                // picture.
                                Picasso.get()
                                        .load(profileResponse.getStudent().getProfilePic())
                                        .placeholder(ctx.
                                                getResources().getDrawable(R.drawable.round_img))
                                        .into(profileImg);
                            } else {
                                // Loading the drawable explicitly replaces any picture shown by an
                                // earlier reply.
                                Picasso.get().
                                        load(R.drawable.round_img)
                                        .into(profileImg);
                            }
                        }
                    }
                }
            }
        };
    }

    /**
     * The framework calls this before onCreateView, so ctx is set by the time the cache is read.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Kept in a field because the request code and listeners use it instead of calling
        // getContext().
        ctx = context;
    }

    /**
     * Reads formId and id from the cached profile. Without one, fetchProfileDetails has already
     * asked the student to log in again, and nothing is sent.
     */
    private void showForms() {
        // A null profile means no request, and the form area keeps whatever rows it already has.
        if (profile == null) {
            return;
        }
        EdoServiceRequest edoServiceRequest = new EdoServiceRequest();
        // The form is identified by the cached formId together with the student id; neither is
        // changed by the profile reply.
        Form form = new Form();
        form.setFormId(profile.getFormId());
        form.setStudentId(profile.getId());
        edoServiceRequest.setForm(form);
        // Unlike the profile call, this goes through getAdminStringRequest and sets no token on
        // the request object; the reply goes to createMyReqListener.
        StringRequest myReq = ServiceUtil.getAdminStringRequest("getFormDetails",
                createMyReqListener(), ServiceUtil.createMyReqErrorListener(progress, getActivity()), edoServiceRequest);
        // Queued like the profile request; both requests run independently and either reply may
        // arrive first.
        RequestQueueProvider.getInstance(getContext()).getRequestQueue().add(myReq);
    }

    /**
     * Builds one read-only row per form field. Nothing is rendered unless the fragment is still
     * added and the response is ok and holds at least one field. In that case the views from an
     * earlier render stay as they were and the spinner is left as it is.
     */
    private Response.Listener<String> createMyReqListener() {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Logs under the literal string "TAG", not the class constant.
                Log.d("TAG", "onResponse: showDataActivity form response is  " + response);
                EdoServiceResponse formResponse = Utils.convertJson(EdoServiceResponse.class, response);
                // isAdded is tested first so that the getResources calls below are only reached
                // while attached. The checks are chained in order, so getForm is known to be
                // non-null before getFields is read, and getFields before its size.
                if (isAdded() && ServiceUtil.isResponseOk(formResponse) && formResponse.getForm() != null && formResponse.getForm()
                        .getFields() != null && formResponse.getForm().getFields().size() > 0) {
                    Log.d("TAG", "onResponse: forms list is  " + formResponse.getForm());
                    // This is the second place the spinner is hidden, so a form reply can clear it
                    // even if the profile reply has not arrived.
                    progress.setVisibility(View.GONE);
                    // Clearing first makes each resume replace the rows instead of appending to
                    // them: with three fields and two resumes the container ends with three rows,
                    // not six.
                    formContainer.removeAllViews();
                    // The container setup below repeats on every render, so its result does not
                    // depend on how many times the reply has been handled.
                    formContainer.setDividerPadding(20);
                    formContainer.setGravity(Gravity.CENTER_VERTICAL);
                    formContainer.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);
                    formContainer.setOrientation(LinearLayout.VERTICAL);
                    // LinearLayout.SHOW_DIVIDER_MIDDLE draws dividers only between
                    // children. The divider padding and the minimum height here are raw pixels,
                    // not dp.
                    formContainer.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
                    // getResources is reachable here only because isAdded was checked above.
                    formContainer.setBackgroundColor(getResources().getColor(R.color.white));
                    formContainer.setMinimumHeight(50);
                    // inputType is matched against fixed strings, case-sensitively except "email".
                    // A type that matches no branch adds no row. All text
                    // branches build the same label, value and 1px line; only the label size and
                    // the divider colour differ.
                    for (Fields form : formResponse.getForm().getFields()) {
                        // An exact, case-sensitive match: "text" or "TEXT" falls through every
                        // branch and adds no row. This branch's label uses size 15; every other
                        // branch uses 19.
                        if (form.getInputType().equals("Text")) {
                            LinearLayout myLinearTextLayout = new LinearLayout(getContext());
                            myLinearTextLayout.setOrientation(LinearLayout.VERTICAL);
                            // One params object is shared by the row and both of its text views,
                            // so each gets 10px top and bottom margins, and changing the object
                            // changes all three views.
                            LinearLayout.LayoutParams linearTextLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                            linearTextLayoutParams.setMargins(0, 10, 0, 10);
                            myLinearTextLayout.setLayoutParams(linearTextLayoutParams);
                            TextView labelText = new TextView(myLinearTextLayout.getContext());
                            labelText.setLayoutParams(linearTextLayoutParams);
                            // The field name becomes the label and the value goes in the view
                            // below it, so each row reads label over value.
                            labelText.setText(form.getFieldName());
                            labelText.setTextSize((float) 15);
                            labelText.setTextColor(getResources().getColor(R.color.black_overlay));
                            myLinearTextLayout.addView(labelText);

                            TextView inputTypeText = new TextView(myLinearTextLayout.getContext());
                            inputTypeText.setLayoutParams(linearTextLayoutParams);
                            inputTypeText.setTextSize((float) 18);
                            inputTypeText.setTextColor(getResources().getColor(R.color.value_color));
                            // Puts the server's field id on the value view, so findViewById with
                            // that id on the container finds this view; if two fields share an id
                            // the first one found in the tree is returned.
                            inputTypeText.setId(form.getId());
                            // Only null is replaced by "Na"; an empty string value shows as an
                            // empty line.
                            if (form.getValue() != null) {
                                inputTypeText.setText(form.getValue());
                            } else {
                                inputTypeText.setText("Na");
                            }
                            myLinearTextLayout.addView(inputTypeText);
                            View lineView = new View(myLinearTextLayout.getContext());
                            // The height of 1 gives a one-pixel line under the value, drawn across
                            // the full width.
                            lineView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
                            lineView.setBackgroundColor(ContextCompat.getColor(myLinearTextLayout.getContext(), R.color.black_overlay));
                            myLinearTextLayout.addView(lineView);
                            // Rows are added in the order the server lists the fields.
                            formContainer.addView(myLinearTextLayout);

                        } else if (form.getInputType().equalsIgnoreCase("email")) {
                            LinearLayout emailLayoutLinear = new LinearLayout(getContext());
                            emailLayoutLinear.setOrientation(LinearLayout.VERTICAL);
                            LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                            linearParams.setMargins(0, 10, 0, 10);
                            emailLayoutLinear.setLayoutParams(linearParams);
                            TextView labelField = new TextView(emailLayoutLinear.getContext());
                            labelField.setLayoutParams(linearParams);
                            labelField.setText(form.getFieldName());
                            labelField.setTextSize((float) 19);
                            labelField.setTextColor(getResources().getColor(R.color.black_overlay));
                            emailLayoutLinear.addView(labelField);

                            TextView inputText = new TextView(emailLayoutLinear.getContext());
                            inputText.setLayoutParams(linearParams);
                            inputText.setTextSize((float) 18);
                            inputText.setId(form.getId());
                            inputText.setTextColor(getResources().getColor(R.color.value_color));
                            if (form.getValue() != null) {
                                inputText.setText(form.getValue());
                            } else {
                                inputText.setText("Na");
                            }
                            emailLayoutLinear.addView(inputText);
                            View emailLine = new View(emailLayoutLinear.getContext());
                            emailLine.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
                            emailLine.setBackgroundColor(ContextCompat.getColor(emailLayoutLinear.getContext(),
                                    R.color.black_overlay));
                            emailLayoutLinear.addView(emailLine);
                            formContainer.addView(emailLayoutLinear);

                        } else if (form.getInputType().equals("Contact")) {
                            LinearLayout myLinearLayout = new LinearLayout(getContext());
                            myLinearLayout.setOrientation(LinearLayout.VERTICAL);
                            LinearLayout.LayoutParams linearlayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                            linearlayoutParams.setMargins(0, 10, 0, 10);
                            myLinearLayout.setLayoutParams(linearlayoutParams);
                            TextView labelText = new TextView(myLinearLayout.getContext());
                            labelText.setLayoutParams(linearlayoutParams);
                            labelText.setText(form.getFieldName());
                            labelText.setTextSize((float) 19);
                            labelText.setTextColor(getResources().getColor(R.color.black_overlay));
                            myLinearLayout.addView(labelText);

                            TextView inputTypeText = new TextView(myLinearLayout.getContext());
                            inputTypeText.setLayoutParams(linearlayoutParams);
                            inputTypeText.setTextSize((float) 18);
                            inputTypeText.setId(form.getId());
                            inputTypeText.setTextColor(getResources().getColor(R.color.value_color));
                            if (form.getValue() != null) {
                                inputTypeText.setText(form.getValue());
                            } else {
                                inputTypeText.setText("Na");
                            }
                            myLinearLayout.addView(inputTypeText);
                            View viewLine = new View(myLinearLayout.getContext());
                            viewLine.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
                            viewLine.setBackgroundColor(ContextCompat.getColor(myLinearLayout.getContext(), R.color.black_overlay));
                            myLinearLayout.addView(viewLine);
                            formContainer.addView(myLinearLayout);

                        } else if (form.getInputType().equals("Select")) {
                            LinearLayout linearParent = new LinearLayout(getContext());
                            linearParent.setOrientation(LinearLayout.VERTICAL);
                            LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                            linearLayoutParams.setMargins(0, 10, 0, 10);
                            linearParent.setLayoutParams(linearLayoutParams);
                            TextView select = new TextView(linearParent.getContext());
                            select.setLayoutParams(linearLayoutParams);
                            select.setText(form.getFieldName());
                            select.setTextSize((float) 19);
                            select.setTextColor(getResources().getColor(R.color.black_overlay));
                            linearParent.addView(select);

                            TextView selectField = new TextView(linearParent.getContext());
                            selectField.setLayoutParams(linearLayoutParams);
                            selectField.setTextSize((float) 18);
                            selectField.setId(form.getId());
                            selectField.setTextColor(getResources().getColor(R.color.value_color));
                            if (form.getValue() != null) {
                                selectField.setText(form.getValue());
                            } else {
                                selectField.setText("Na");
                            }
                            linearParent.addView(selectField);
                            View selectLine = new View(linearParent.getContext());
                            selectLine.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
                            selectLine.setBackgroundColor(ContextCompat.getColor(linearParent.getContext(), R.color.black_overlay));
                            linearParent.addView(selectLine);
                            formContainer.addView(linearParent);

                        } else if (form.getInputType().equals("Date")) {
                            LinearLayout dateLinear = new LinearLayout(getContext());
                            dateLinear.setOrientation(LinearLayout.VERTICAL);
                            LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                            linearParams.setMargins(0, 10, 0, 10);
                            dateLinear.setLayoutParams(linearParams);
                            TextView dateField = new TextView(dateLinear.getContext());
                            dateField.setLayoutParams(linearParams);
                            dateField.setText(form.getFieldName());
                            dateField.setTextSize((float) 19);
                            dateField.setTextColor(getResources().getColor(R.color.black_overlay));
                            dateLinear.addView(dateField);

                            TextView dateValue = new TextView(dateLinear.getContext());
                            dateValue.setLayoutParams(linearParams);
                            dateValue.setTextSize((float) 18);
                            dateValue.setId(form.getId());
                            dateValue.setTextColor(getResources().getColor(R.color.value_color));
                            // The date is shown exactly as sent, with no parsing or reformatting.
                            if (form.getValue() != null) {
                                dateValue.setText(form.getValue());
                            } else {
                                dateValue.setText("Na");
                            }
                            dateLinear.addView(dateValue);
                            View dateLine = new View(dateLinear.getContext());
                            dateLine.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
                            dateLine.setBackgroundColor(ContextCompat.getColor(dateLinear.getContext(), R.color.black_overlay));
                            dateLinear.addView(dateLine);
                            formContainer.addView(dateLinear);

                        } else if (form.getInputType().equals("DateTime")) {
                            LinearLayout parentLinearLayout = new LinearLayout(getContext());
                            parentLinearLayout.setOrientation(LinearLayout.VERTICAL);
                            LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                            linearParams.setMargins(0, 10, 0, 10);
                            parentLinearLayout.setLayoutParams(linearParams);
                            TextView dateTimeField = new TextView(parentLinearLayout.getContext());
                            dateTimeField.setLayoutParams(linearParams);
                            dateTimeField.setText(form.getFieldName());
                            dateTimeField.setTextSize((float) 19);
                            dateTimeField.setTextColor(getResources().getColor(R.color.black_overlay));
                            parentLinearLayout.addView(dateTimeField);

                            TextView dateTimeValue = new TextView(parentLinearLayout.getContext());
                            dateTimeValue.setLayoutParams(linearParams);
                            dateTimeValue.setTextSize((float) 18);
                            dateTimeValue.setId(form.getId());
                            dateTimeValue.setTextColor(getResources().getColor(R.color.value_color));
                            if (form.getValue() != null) {
                                dateTimeValue.setText(form.getValue());
                            } else {
                                dateTimeValue.setText("Na");
                            }
                            parentLinearLayout.addView(dateTimeValue);
                            View dateTimeLine = new View(parentLinearLayout.getContext());
                            dateTimeLine.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
                            dateTimeLine.setBackgroundColor(ContextCompat.getColor(parentLinearLayout.getContext(), R.color.black_overlay));
                            parentLinearLayout.addView(dateTimeLine);
                            formContainer.addView(parentLinearLayout);

                        } else if (form.getInputType().equals("MultiSelect")) {
                            LinearLayout parentLinear = new LinearLayout(getContext());
                            parentLinear.setOrientation(LinearLayout.VERTICAL);
                            LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                            linearParams.setMargins(0, 10, 0, 10);
                            parentLinear.setLayoutParams(linearParams);
                            TextView multiSelectedField = new TextView(parentLinear.getContext());
                            multiSelectedField.setLayoutParams(linearParams);
                            multiSelectedField.setText(form.getFieldName());
                            multiSelectedField.setTextSize((float) 19);
                            multiSelectedField.setTextColor(getResources().getColor(R.color.black_overlay));
                            parentLinear.addView(multiSelectedField);

                            TextView multiSelectedValue = new TextView(parentLinear.getContext());
                            multiSelectedValue.setLayoutParams(linearParams);
                            multiSelectedValue.setTextSize((float) 18);
                            multiSelectedValue.setId(form.getId());
                            multiSelectedValue.setTextColor(getResources().getColor(R.color.value_color));
                            if (form.getValue() != null) {
                                multiSelectedValue.setText(form.getValue());
                            } else {
                                multiSelectedValue.setText("Na");
                            }
                            parentLinear.addView(multiSelectedValue);
                            View parentLinearLine = new View(parentLinear.getContext());
                            parentLinearLine.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
                            parentLinearLine.setBackgroundColor(ContextCompat.getColor(parentLinear.getContext(), R.color.black_overlay));
                            parentLinear.addView(parentLinearLine);
                            formContainer.addView(parentLinear);

                        } else if (form.getInputType().equals("LongText")) {
                            LinearLayout linearParentLayout = new LinearLayout(getContext());
                            linearParentLayout.setOrientation(LinearLayout.VERTICAL);
                            LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                            linearParams.setMargins(0, 10, 0, 10);
                            linearParentLayout.setLayoutParams(linearParams);
                            TextView longText = new TextView(linearParentLayout.getContext());
                            longText.setLayoutParams(linearParams);
                            longText.setText(form.getFieldName());
                            longText.setTextSize((float) 19);
                            longText.setTextColor(getResources().getColor(R.color.black_overlay));
                            linearParentLayout.addView(longText);

                            TextView longTextValue = new TextView(linearParentLayout.getContext());
                            longTextValue.setLayoutParams(linearParams);
                            longTextValue.setTextSize((float) 18);
                            longTextValue.setId(form.getId());
                            longTextValue.setTextColor(getResources().getColor(R.color.value_color));
                            if (form.getValue() != null) {
                                longTextValue.setText(form.getValue());
                            } else {
                                longTextValue.setText("Na");
                            }
                            linearParentLayout.addView(longTextValue);
                            View longTextLine = new View(linearParentLayout.getContext());
                            longTextLine.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
                            longTextLine.setBackgroundColor(ContextCompat.getColor(linearParentLayout.getContext(), R.color.black_overlay));
                            linearParentLayout.addView(longTextLine);
                            formContainer.addView(linearParentLayout);

                        } else if (form.getInputType().equals("Document")) {
                            LinearLayout myLinearParent = new LinearLayout(getContext());
                            myLinearParent.setOrientation(LinearLayout.VERTICAL);
                            LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                            linearParams.setMargins(0, 10, 0, 10);
                            myLinearParent.setLayoutParams(linearParams);
                            TextView documentText = new TextView(myLinearParent.getContext());
                            documentText.setLayoutParams(linearParams);
                            documentText.setText(form.getFieldName());
                            documentText.setTextSize((float) 19);
                            documentText.setTextColor(getResources().getColor(R.color.black_overlay));
                            myLinearParent.addView(documentText);

                            TextView documentValue = new TextView(myLinearParent.getContext());
                            documentValue.setLayoutParams(linearParams);
                            documentValue.setTextSize((float) 18);
                            documentValue.setId(form.getId());
                            documentValue.setTextColor(getResources().getColor(R.color.value_color));
                            if (form.getValue() != null) {
                                documentValue.setText(form.getValue());
                            } else {
                                documentValue.setText("Na");
                            }
                            myLinearParent.addView(documentValue);
                            View documentLine = new View(myLinearParent.getContext());
                            documentLine.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
                            documentLine.setBackgroundColor(ContextCompat.getColor(myLinearParent.getContext(), R.color.black_overlay));
                            myLinearParent.addView(documentLine);
                            formContainer.addView(myLinearParent);

                        } else if (form.getInputType().equals("")) {
                            LinearLayout emptyLinearLayout = new LinearLayout(getContext());
                            emptyLinearLayout.setOrientation(LinearLayout.VERTICAL);
                            LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                            linearParams.setMargins(0, 10, 0, 10);
                            emptyLinearLayout.setLayoutParams(linearParams);
                            TextView emptyInputText = new TextView(emptyLinearLayout.getContext());
                            emptyInputText.setLayoutParams(linearParams);
                            emptyInputText.setText(form.getFieldName());
                            emptyInputText.setTextSize((float) 19);
                            emptyInputText.setTextColor(getResources().getColor(R.color.black_overlay));
                            emptyLinearLayout.addView(emptyInputText);

                            TextView emptyField = new TextView(emptyLinearLayout.getContext());
                            emptyField.setLayoutParams(linearParams);
                            emptyField.setTextSize((float) 18);
                            emptyField.setId(form.getId());
                            emptyField.setTextColor(getResources().getColor(R.color.value_color));
                            if (form.getValue() != null) {
                                emptyField.setText(form.getValue());
                            } else {
                                emptyField.setText("Na");
                            }
                            emptyLinearLayout.addView(emptyField);
                            View emptyLine = new View(emptyLinearLayout.getContext());
                            emptyLine.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
                            emptyLine.setBackgroundColor(ContextCompat.getColor(emptyLinearLayout.getContext(), R.color.black_overlay));
                            emptyLinearLayout.addView(emptyLine);
                            formContainer.addView(emptyLinearLayout);

                        } else if (form.getInputType().equals("Image")) {
                            LinearLayout imageLinearLayout = new LinearLayout(getContext());
                            imageLinearLayout.setOrientation(LinearLayout.VERTICAL);
                            LinearLayout.LayoutParams imageLinear = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                            imageLinear.setMargins(0, 10, 0, 10);
                            imageLinearLayout.setLayoutParams(imageLinear);
                            TextView imageField = new TextView(imageLinearLayout.getContext());
                            imageField.setLayoutParams(imageLinear);
                            imageField.setText(form.getFieldName());
                            imageField.setTextSize((float) 19);
                            imageField.setTextColor(getResources().getColor(R.color.black_overlay));
                            imageLinearLayout.addView(imageField);
                            // Image rows get the field id on an ImageView instead of a TextView,
                            // and they have no "Na" fallback. The value is a picture's URL, or
                            // the path of a file picked on this device in the editor.
                            ImageView formImageView = new ImageView(imageLinearLayout.getContext());
                            formImageView.setLayoutParams(imageLinear);
                            formImageView.setId(form.getId());
                            // With a null or empty value the ImageView is still added, empty, so
                            // the row keeps its label and line.
                            if (form.getValue() != null && !TextUtils.isEmpty(form.getValue())) {
                                // Glide.with on the fragment ties the load to the fragment's
                                // lifecycle, so it is stopped along with the fragment.
                                Glide.with(ProfileFragment.this).load(form.getValue()).into(formImageView);
                            }
                            imageLinearLayout.addView(formImageView);

                            View imageLayoutLine = new View(imageLinearLayout.getContext());
                            imageLayoutLine.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
                            // The line under an image uses value_color, while every text branch
                            // uses black_overlay.
                            imageLayoutLine.setBackgroundColor(ContextCompat.getColor(imageLinearLayout.getContext(),
                                    R.color.value_color));
                            imageLinearLayout.addView(imageLayoutLine);
                            // Image rows go into the same container in field order, like the text
                            // rows.
                            formContainer.addView(imageLinearLayout);

                        }
                    }
                }
            }
        };
    }






}

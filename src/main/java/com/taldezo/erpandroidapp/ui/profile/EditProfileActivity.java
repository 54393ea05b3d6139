/*
 * Lets a signed-in student edit profile details, fill in an extra server-defined form and replace
 * the profile picture. onCreate loads the saved profile into fixed views and wires the dropdowns
 * and pickers. onResume fetches the form when the profile has a form id, and createMyReqListener
 * rebuilds formContainer with one view per field, whose listeners write into the shared fields
 * list. On submit, isValidate gates the request, onFormSubmit copies text rows into that list and
 * updateProfileDetails posts the student together with the form. Picked files come back through
 * onActivityResult: request code 1 uploads a new profile picture through uploadImage and
 * handleResponse, while code 2 records a path for a form row.
 */
package com.taldezo.erpandroidapp.ui.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.taldezo.erpandroidapp.DrawerActivity;
import com.taldezo.erpandroidapp.R;
import com.taldezo.erpandroidapp.domain.UserInfo;
import com.taldezo.erpandroidapp.domain.service.java.EDOInstitute;
import com.taldezo.erpandroidapp.domain.service.java.EdoServiceRequest;
import com.taldezo.erpandroidapp.domain.service.java.EdoServiceResponse;
import com.taldezo.erpandroidapp.domain.service.java.EdoStudent;
import com.taldezo.erpandroidapp.domain.service.java.Fields;
import com.taldezo.erpandroidapp.domain.service.java.Form;
import com.taldezo.erpandroidapp.util.FileUtils;
import com.taldezo.erpandroidapp.util.RequestQueueProvider;
import com.taldezo.erpandroidapp.util.ServiceUtil;
import com.taldezo.erpandroidapp.util.Utils;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * One instance holds the state shared by the network callbacks, dialogs and picker results:
 * profile, the fields list, pickedPaths, pickingFieldId and filePath. Volley and the async HTTP
 * client deliver their callbacks on the main thread here, so these fields are only touched from
 * that thread.
 */
public class EditProfileActivity extends AppCompatActivity {
    /**
     * Choices for the gender dropdown; only the chosen text is kept, in editGender, and that text
     * is what the update request sends.
     */
    private static final String[] genderItems = new String[]{"Male", "Female", "Other"};
    /**
     * Choices for the category dropdown, shown in this order; the chosen entry is sent as the
     * caste category.
     */
    private static final String[] categoryItems = new String[]{"EWS", "NTA-VJ", "NTB-NT1", "NTC-NT2", "NTD-NT3", "OPEN", "OBC", "SBC", "VJ", "NT", "SC", "ST", "OTHER"};
    private DrawerActivity drawerActivity;
    private TextInputEditText editName,  editPreviousMarks, editDob,  rollNo;
    private TextInputEditText editEmail;
    private TextInputEditText editParentMob;
    private TextInputEditText editMobile;
    private ArrayAdapter<String> arrayGenderAdapter, arrayCategoryAdapter;
    /**
     * selectedGender and selectedCategory only mirror a pick into their text views, and the
     * request reads the views instead; selectedDate is also overwritten by Date rows of the form.
     */
    private String selectedGender,selectedDate,selectedCategory;
    private AutoCompleteTextView editCategory;
    private AutoCompleteTextView editGender;
    private LinearLayout formContainer, containerLayout;
    /**
     * Fields of the last form response; null until a response with at least one field arrives. Row
     * listeners hold these same objects, so whatever they write ends up in the list that
     * onFormSubmit sends.
     */
    private List<Fields> fields;
    private ImageView profilePic, uploadProfileImage,backBtn;
    private Button updateDetails,changePass;
    /**
     * Path resolved from the last picker result of either request code; handleResponse reads it to
     * show the uploaded picture.
     */
    private String filePath;
    // The paths picked for the form's Image and Document rows, by field id, and the row a picker
    // is open for.
    private SparseArray<String> pickedPaths = new SparseArray<>();
    /**
     * Set by a row's click listener just before openFile, and used in onActivityResult as the key
     * under which the picked path is stored in pickedPaths.
     */
    private int pickingFieldId;
    private Activity activity;
    private ProgressBar progressBar;
    /**
     * Saved profile read in onCreate; its form id decides whether a form is fetched and submitted,
     * and its id, token and institute id go into every request.
     */
    private UserInfo profile;
    /**
     * dateWithTime holds the last pick of a DateTime row; imgUrl is the picture URL passed in the
     * launching intent.
     */
    private String dateWithTime,imgUrl;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        getSupportActionBar().hide();

        editName = findViewById(R.id.edit_name);
        backBtn=findViewById(R.id.back_btn);
        changePass=findViewById(R.id.edit_change_pass);
        rollNo = findViewById(R.id.edit_roll);
        editEmail = findViewById(R.id.edit_email);
        editMobile = findViewById(R.id.edit_mobile);
        editParentMob=findViewById(R.id.edit_parents_mob);
        editDob = findViewById(R.id.edit_dob);
        editGender = findViewById(R.id.edit_gender);
        editCategory = findViewById(R.id.edit_category);
        editPreviousMarks = findViewById(R.id.edit_previous_marks);
        profilePic = findViewById(R.id.profile_image);
        updateDetails = findViewById(R.id.edit_update_profile);
        uploadProfileImage = findViewById(R.id.edit_upload_pic);
        containerLayout = findViewById(R.id.layout_ll);
        formContainer = findViewById(R.id.form_container);

        progressBar=findViewById(R.id.edit_progressBar);

        // The profile is read from shared preferences as JSON under the key userProfile and used
        // directly below, so a stored profile has to be present when this screen opens.
        profile = Utils.getSharedPrefsJson(EditProfileActivity.this, UserInfo.class, "userProfile");
        // Picture URL from the launching intent; Picasso loads it only when it is non-empty,
        // showing round_img until the image arrives.
        imgUrl=getIntent().getStringExtra("profileUrl");

            rollNo.setText(profile.getRollNo());
            editName.setText(profile.getFirstName());
            editEmail.setText(profile.getEmail());
            editMobile.setText(profile.getPhone());
            editParentMob.setText(profile.getParentMobile());
            editDob.setText(profile.getDob());
            editGender.setText(profile.getGender());
            editCategory.setText(profile.getCaste());

            if(imgUrl!=null&& !TextUtils.isEmpty(imgUrl))
                Picasso.get().load(imgUrl).placeholder(getResources().getDrawable(R.drawable.round_img)).into(profilePic);


        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs the default back handling and then finish, so tapping the arrow closes the
                // screen.
                onBackPressed();
                finish();
            }
        });


        progressBar.setVisibility(View.GONE);

        //prepare data for dropdown of Gender item and handle selection
        arrayGenderAdapter=new ArrayAdapter<String>(this,R.layout.list_items,genderItems);
        editGender.setAdapter(arrayGenderAdapter);
        editGender.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Copies the tapped entry into the field; the update request later reads the field
                // text, not selectedGender.
                selectedGender=parent.getItemAtPosition(position).toString();
                editGender.setText(selectedGender);

            }
        });


        //prepare data for dropdown of category item and handle selection
        arrayCategoryAdapter=new ArrayAdapter<String>(this,R.layout.list_items,categoryItems);
        editCategory.setAdapter(arrayCategoryAdapter);
        editCategory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // As with gender, the text of editCategory is what gets sent, so a typed value
                // that is not in the list is sent as typed.
                selectedCategory=parent.getItemAtPosition(position).toString();
                editCategory.setText(selectedCategory);

            }
        });

        
        //prepare data for selecting dob
        editDob.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens on today's date, not on the date already shown in the field.
                Calendar calendar = Calendar.getInstance();
                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH);
                int day = calendar.get(Calendar.DAY_OF_MONTH);

                DatePickerDialog datePickerDialog = new DatePickerDialog(EditProfileActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // The picker month is zero-based, hence the +1; e.g. year Y, month 2 and
                        // day 9 give 'Y/3/9', with no zero padding.
                        selectedDate = String.valueOf(year)+"/"+String.valueOf(month + 1)+"/"+String.valueOf(dayOfMonth);
                        editDob.setText(selectedDate);
                    }
                }, year, month, day);
                datePickerDialog.show();
            }
        });

        changePass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Password change is its own screen; this one stays underneath, and onResume
                // fetches the form again on return.
                startActivity(new Intent(EditProfileActivity.this,ChangePasswordActivity.class));

            }
        });

        uploadProfileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               // Accepted types for the profile picture: any image or a PDF.
               final String[] ACCEPT_MIME_TYPES = {"image/*","application/pdf"};

                // The bar stays visible through the pick; handleResponse hides it after an upload
                // reply.
                progressBar.setVisibility(View.VISIBLE);
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                // Older platforms lack EXTRA_MIME_TYPES, so the types are joined into one type
                // string; newer ones get a catch-all type together with the list of accepted
                // types.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    String mimeTypes_str = "";

                    for (String mimeType : ACCEPT_MIME_TYPES) {
                        mimeTypes_str += mimeType + "|";
                    }
                    intent.setType(mimeTypes_str.substring(0,mimeTypes_str.length() - 1));
                }
                else {
                     intent.setType("*/*");
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, ACCEPT_MIME_TYPES);
                }
                // Request code 1 marks the result as a profile picture, which onActivityResult
                // uploads at once instead of storing.
                startActivityForResult(intent, 1);


            }
        });

        updateDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // isValidate shows its own toast when it fails, so then nothing is sent and the
                // button text stays as it was.
                if(isValidate()) {
                    progressBar.setVisibility(View.VISIBLE);
                    updateDetails.setText("Updating Details... plz wait");

                    // With a form id the form rows are collected first and sent along with the
                    // profile; otherwise only the fixed fields are sent.
                    if(profile.getFormId()!=null){
                        onFormSubmit(formContainer);
                    }
                     else {
                        updateProfileDetails(null);
                    }

                }
            }

        });

    }

    /**
     * Sends a PUBLIC getFormDetails request carrying the profile's form id and student id when
     * each is set; the reply is handled by createMyReqListener, and failures go to the shared
     * error listener together with the progress bar.
     */
    private void fetchForms() {

        EdoServiceRequest request = new EdoServiceRequest();
        Form form = new Form();
        if (profile.getFormId() != null)
            form.setFormId(profile.getFormId());
        if(profile.getId()!=null)
            form.setStudentId(profile.getId());

        request.setForm(form);
        request.setRequestType("PUBLIC");


        // The request is built by the admin variant of the request helper and queued on the
        // app-wide queue, so the reply arrives later on the main thread.
        StringRequest formRequest = ServiceUtil.getAdminStringRequest("getFormDetails", createMyReqListener(), ServiceUtil.createMyReqErrorListener(progressBar, this), request);
        RequestQueueProvider.getInstance(this).getRequestQueue().add(formRequest);

    }

    /**
     * Builds the listener that turns a getFormDetails reply into one view per field inside
     * formContainer. Most rows seed the field's value from their current text, and each row's
     * listeners update the same Fields object, so the list sent on submit reflects both the loaded
     * values and later picks.
     */
    private Response.Listener<String> createMyReqListener() {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("TAG", "onResponse: " +  "getFormDetails form response is  "+response);
                EdoServiceResponse serviceResponse = Utils.convertJson(EdoServiceResponse.class, response);

                // Only a successful reply carrying at least one field rebuilds the form; any other
                // reply writes only a log line, leaving the old rows and the progress bar as they
                // were.
                if (ServiceUtil.isResponseOk(serviceResponse) && serviceResponse.getForm()!=null && serviceResponse.getForm().getFields()!=null && serviceResponse.getForm().getFields().size()>0) {
                    Log.d("TAG", "onResponse: forms assigned to is  "+serviceResponse.getForm().getAssignedTo());
                    progressBar.setVisibility(View.GONE);
                    // Clears the rows of the previous fetch, since onResume fetches again each
                    // time the screen returns.
                    formContainer.removeAllViews();
                    formContainer.setDividerPadding(20);
                    formContainer.setBackgroundColor(getResources().getColor(R.color.white));
                    formContainer.setGravity(Gravity.CENTER_VERTICAL);
                    formContainer.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);
                    formContainer.setOrientation(LinearLayout.VERTICAL);
                    formContainer.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
                    formContainer.setMinimumHeight(50);

                    // Input types are matched exactly and case-sensitively; a type not handled
                    // below adds no view, and its value is sent back as received.
                    fields = serviceResponse.getForm().getFields();
                    for (Fields field : fields) {
                        if (field.getInputType().equals("Text")) {
                            TextInputEditText textView = new TextInputEditText(EditProfileActivity.this);
                            textView.setHint(field.getFieldName());
                            // setId unboxes the field id, so every row that sets an id needs a
                            // non-null one; that id is how onFormSubmit finds the row again.
                            textView.setId(field.getId());
                            textView.setTextColor(getResources().getColor(R.color.text_color));


                            String values=field.getValue();
                            Log.d("TAG", "onResponse:fields value is  "+values);
                            if(values!=null && !values.isEmpty()) {
                                textView.setText(values);
                            }

                            // Copies the row text back into the field, so a row left untouched
                            // still sends its loaded value; a null value becomes an empty string
                            // here.
                            String texts=textView.getText().toString();
                            if(textView.getText().toString()!=null) {
                                field.setValue(textView.getText().toString());
                                Log.d("TAG", "onResponse: normal text value is  " + texts);
                            }
                            formContainer.addView(textView);

                        } else if(field.getInputType().equals("Contact")) {
                            // The Contact input is wrapped in a TextInputLayout; onFormSubmit
                            // unwraps it through getEditText to reach the input by its id.
                            TextInputLayout inputlayout = new TextInputLayout(EditProfileActivity.this, null, com.google.android.material.R.style.ThemeOverlay_MaterialComponents_TextInputEditText_OutlinedBox);
                            inputlayout.setHint(field.getFieldName());
                            inputlayout.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_OUTLINE);
                            inputlayout.setBoxStrokeColor(getResources().getColor(R.color.black));
                            inputlayout.setBoxCornerRadii(5,5,5,5);

                            TextInputEditText pin = new TextInputEditText(EditProfileActivity.this);
                            // Phone keyboard for the number; the stored value is trimmed of
                            // surrounding spaces.
                            pin.setInputType(InputType.TYPE_CLASS_PHONE);
                            pin.setMaxEms(10);
                            pin.setHint(field.getFieldName());
                            pin.setId(field.getId());
                            pin.setTextColor(getResources().getColor(R.color.text_color));

                            String values=field.getValue();
                            Log.d("TAG", "onResponse:fields value is  "+values);
                            if(values!=null && !values.isEmpty()) {
                                pin.setText(values);
                            }

                            inputlayout.addView(pin);

                            if(pin.getText().toString()!=null)
                                field.setValue(pin.getText().toString().trim());

                            formContainer.addView(inputlayout);
                            Log.d("TAG", "onResponse: contact text value is "+pin.getText().toString().trim());

                        }else if(field.getInputType().equals("Email")) {
                            TextInputLayout inputlayout = new TextInputLayout(EditProfileActivity.this, null, com.google.android.material.R.style.Widget_MaterialComponents_TextInputLayout_OutlinedBox);
                            inputlayout.setHint(field.getFieldName());
                            inputlayout.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_OUTLINE);
                            inputlayout.setBoxStrokeColor(getResources().getColor(R.color.black));
                            inputlayout.setBoxCornerRadii(5,5,5,5);

                            TextInputEditText edt = new TextInputEditText(EditProfileActivity.this);
                            edt.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                            edt.setId(field.getId());
                            edt.setHint(field.getFieldName());
                            edt.setTextColor(getResources().getColor(R.color.text_color));
                            // A null value shows as empty text, so the field then stores an empty
                            // string.
                            edt.setText(field.getValue());

                            // The input goes straight into formContainer, so onFormSubmit matches
                            // it directly as a TextInputEditText.
                            formContainer.addView(edt);

                            if(edt.getText().toString().trim()!=null)
                                field.setValue(edt.getText().toString().trim());
                            Log.d("TAG", "onResponse: email text value is "+edt.getText().toString().trim());




                        } else if(field.getInputType().equals("Select")) {
                            TextInputLayout inputlayout = new TextInputLayout(EditProfileActivity.this, null, com.google.android.material.R.style.Widget_MaterialComponents_TextInputLayout_OutlinedBox_ExposedDropdownMenu);
                            inputlayout.setHint(field.getFieldName());
                            inputlayout.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_OUTLINE);
                            inputlayout.setBoxStrokeColor(getResources().getColor(R.color.black));
                            inputlayout.setBoxCornerRadii(5,5,5,5);

                            // Index 0 is a placeholder, so option k sits at index k+1; e.g.
                            // options [A, B] with saved value B select index 2.
                            List<String> dataList=new ArrayList<>();
                            dataList.add("Tap to Select");

                            String values=field.getValue();

                            for (String option : field.getOptions()) {
                                dataList.add(option);
                            }
                            Spinner spn=new Spinner(EditProfileActivity.this);
                            spn.setBackgroundColor(getResources().getColor(R.color.white));
                            spn.setId(field.getId());
                            spn.setAdapter(new ArrayAdapter(EditProfileActivity.this,android.R.layout.simple_spinner_dropdown_item, dataList));

                            // A saved value that matches no option leaves the placeholder
                            // selected, while the field keeps its saved value.
                            if(values!=null && dataList.contains(values))
                                spn.setSelection(dataList.indexOf(values));


                            spn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                    // Picking the placeholder leaves the field's value unchanged;
                                    // any other pick replaces it at once, and this listener is
                                    // what collects Select rows.
                                    if(!parent.getItemAtPosition(position).toString().equalsIgnoreCase("Tap to Select")) {
                                        String selectedItem = (String) parent.getItemAtPosition(position);
                                        Log.d("TAG", "onItemSelected: selected item is "+selectedItem);
                                        field.setValue(selectedItem);
                                    }
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {

                                }
                            });

                            formContainer.addView(spn);

                        } else if(field.getInputType().equals("DateTime")) {
                            TextInputLayout inputlayout = new TextInputLayout(EditProfileActivity.this, null, com.google.android.material.R.style.Widget_MaterialComponents_TextInputLayout_OutlinedBox);
                            inputlayout.setHint(field.getFieldName());
                            inputlayout.setEndIconActivated(true);
                            inputlayout.setEndIconDrawable(getResources().getDrawable(R.drawable.baseline_calendar_month_24));
                            inputlayout.setEndIconVisible(true);
                            inputlayout.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_OUTLINE);
                            inputlayout.setBoxCornerRadii(5,5,5,5);


                            // A non-focusable EditText with no input type, so text comes only from
                            // the pickers; being a plain EditText it is not copied by
                            // onFormSubmit, and the time callback alone sets the field's value.
                            EditText editTextDate = new EditText(EditProfileActivity.this);
                            editTextDate.setClickable(true);
                            editTextDate.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.baseline_calendar_month_24, 0);
                            editTextDate.setFocusable(false);
                            editTextDate.setInputType(InputType.TYPE_NULL);
                            editTextDate.setEnabled(true);
                            editTextDate.setId(field.getId());
                            editTextDate.setBackgroundColor(getResources().getColor(R.color.white));
                            editTextDate.setTextColor(getResources().getColor(R.color.text_color));
                            editTextDate.setHint(field.getFieldName());
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                editTextDate.setTextColor(EditProfileActivity.this.getColor(R.color.black));
                            }

                            // Both dialogs open at the current date and time.
                            Calendar calendar = Calendar.getInstance();
                            int year = calendar.get(Calendar.YEAR);
                            int month = calendar.get(Calendar.MONTH);
                            int day = calendar.get(Calendar.DAY_OF_MONTH);
                            int hr = calendar.get(Calendar.HOUR_OF_DAY);
                            int min = calendar.get(Calendar.MINUTE);

                            DatePickerDialog datePicker = new DatePickerDialog(EditProfileActivity.this, new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                                    String selectedDate = String.valueOf(year);
                                    String selectedMonth = String.valueOf(month + 1);
                                    String selectedDayOfMonth = String.valueOf(dayOfMonth);

                                    Calendar dateCalendar = Calendar.getInstance();
                                    // set(year, month, day) keeps the current time of day, so the
                                    // seconds in the result come from the moment the date was
                                    // picked.
                                    dateCalendar.set(year, month, dayOfMonth);

                                    // Format the date and time as "yyyy-MM-dd HH:mm:ss"
                                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                                    // This first value is replaced once the time is set; if the
                                    // time dialog is dismissed, the row and the field keep their
                                    // earlier text.
                                    dateWithTime = dateFormat.format(dateCalendar.getTime());

                                    // The time dialog is chained after the date, opens at the
                                    // current hour and minute and shows a 12-hour clock, while
                                    // hourOfDay still arrives as 0 to 23.
                                    TimePickerDialog timePickerDialog = new TimePickerDialog(EditProfileActivity.this, new TimePickerDialog.OnTimeSetListener() {
                                        @Override
                                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                            // Replaces only hour and minute; e.g. hourOfDay 14 and
                                            // minute 5 give a time of 14:05 followed by the
                                            // seconds kept from the date step.
                                            dateCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                                            dateCalendar.set(Calendar.MINUTE, minute);

                                            dateWithTime = dateFormat.format(dateCalendar.getTime());
                                            editTextDate.setText(dateWithTime);
                                            Log.d("TAG", "onResponse: date text value is "+dateWithTime);
                                            // The row starts empty whatever value was saved; the
                                            // field keeps that saved value until this callback
                                            // replaces it with the formatted text.
                                            field.setValue(editTextDate.getText().toString().trim());

                                        }
                                    }, hr, min, false);
                                    timePickerDialog.show();

                                }
                            }, year, month, day);


                            // Set the minimum date to the current date
                            datePicker.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
                            // Tapping the row reuses the one dialog built above for this field.
                            editTextDate.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    datePicker.show();
                                }
                            });

                            formContainer.addView(editTextDate);

                        } else if(field.getInputType().equals("MultiSelect")) {
                            Log.d("TAG", "onResponse: type is MultiSelect ");
                            // Options are copied into an array whose positions line up with the
                            // itemSelected flags.
                            List<String> multiSelectDataList=new ArrayList<>();
                            for (String option : field.getOptions()) {
                                multiSelectDataList.add(option);
                            }

                            TextView textView=new TextView(EditProfileActivity.this);
                            textView.setHint("Select Features");
                            textView.setInputType(InputType.TYPE_CLASS_PHONE);
                            textView.setTextSize(17);
                            textView.setTextColor(getResources().getColor(R.color.text_color));
                            textView.setBackgroundColor(getResources().getColor(R.color.white));
                            // Dropdown items
                            String[] items = multiSelectDataList.toArray(new String[multiSelectDataList.size()]);
                            // One flag per option, all false at first, so the row starts empty and
                            // nothing is checked whatever value was saved; every dialog created
                            // from the builder shares this array, so checks persist between
                            // openings.
                            final boolean[] itemSelected = new boolean[items.length];
                            // Alert Dialog Builder
                            AlertDialog.Builder builder = new AlertDialog.Builder(EditProfileActivity.this);
                            builder.setTitle("Select Features")
                                    .setMultiChoiceItems(items, itemSelected, new DialogInterface.OnMultiChoiceClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                            // Checking or unchecking only updates the flags; the
                                            // field changes only on OK, so Cancel leaves the field
                                            // as it was while the flags keep the new checks.
                                            itemSelected[which] = isChecked;
                                        }
                                    })
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Joins checked options in list order, each followed
                                            // by ', '; checking the first and third of [A, B, C]
                                            // gives 'A, C, ', and checking none gives an empty
                                            // string.
                                            StringBuilder selectedItemsText = new StringBuilder();
                                            for (int i = 0; i < items.length; i++) {
                                                if (itemSelected[i]) {
                                                    selectedItemsText.append(items[i]).append(", ");
                                                }
                                            }
                                            // Store the selected items in the field and show them
                                            Log.d("TAG", "onClick: multiselected item are "+selectedItemsText.toString());
                                            field.setValue(selectedItemsText.toString());
                                            textView.setText(selectedItemsText.toString());
                                        }
                                    })
                                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Dismiss the AlertDialog
                                            dialog.dismiss();
                                        }
                                    });

                            // Set OnClickListener for the TextView
                            textView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Show the AlertDialog when TextView is clicked
                                    AlertDialog dialog = builder.create();
                                    dialog.show();
                                }
                            });
                            // No id is set on this view, so onFormSubmit does not match it; the OK
                            // handler alone changes this field's value.
                            formContainer.addView(textView);
                        }
                        else if(field.getInputType().equals("LongText")) {
                            // Like a Text row, except that a null or empty value shows 'Na', which
                            // is then stored, so an empty long text is sent as 'Na' unless the
                            // user edits it.
                            TextInputEditText textView = new TextInputEditText(EditProfileActivity.this);
                            textView.setHint(field.getFieldName());
                            textView.setId(field.getId());
                            textView.setTextColor(getResources().getColor(R.color.text_color));

                            String values=field.getValue();
                            Log.d("TAG", "onResponse:fields value is  "+values);
                            if(values!=null && !values.isEmpty()) {
                                textView.setText(values);
                            } else
                                textView.setText("Na");

                            String texts=textView.getText().toString();
                            if(textView.getText().toString()!=null ) {
                                if (!TextUtils.isEmpty(textView.getText().toString())) {
                                    field.setValue(texts);
                                    Log.d("TAG", "onResponse:  ");
                                }
                            }
                            formContainer.addView(textView);
                        }else if(field.getInputType().equals("Image")) {
                            TextInputLayout inputlayout = new TextInputLayout(EditProfileActivity.this, null, com.google.android.material.R.style.Widget_MaterialComponents_TextInputLayout_OutlinedBox);
                            inputlayout.setBoxStrokeColor(getResources().getColor(R.color.black));
                            inputlayout.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_OUTLINE);
                            inputlayout.setBoxCornerRadii(5,5,5,5);

                            inputlayout.setEndIconActivated(true);
                            inputlayout.setEndIconDrawable(getResources().getDrawable(R.drawable.baseline_attach_file_24));
                            inputlayout.setEndIconVisible(true);

                            TextInputEditText imgTxt = new TextInputEditText(EditProfileActivity.this);
                            imgTxt.setHint(field.getFieldName());
                            imgTxt.setId(field.getId());
                            imgTxt.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.baseline_attach_file_24, 0);


                            // This input carries the field id and opens the file chooser when
                            // tapped; the pick comes back with request code 2 and is stored per
                            // field id rather than uploaded.
                            TextInputEditText profileImage = new TextInputEditText(EditProfileActivity.this);
                            profileImage.setId(field.getId());
                            profileImage.setTextColor(getResources().getColor(R.color.text_color));
                            profileImage.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Records which row asked, since the result callback only
                                    // receives the picked Uri.
                                    pickingFieldId = field.getId();
                                    openFile("*/*");
                                }
                            });
                            // onActivityResult keeps the path picked for this row, and the form is
                            // rebuilt on the next resume, so after a pick this row shows the chosen
                            // path. Before any pick for it the row shows the saved value.
                            profileImage.setText(pickedPaths.get(field.getId(), field.getValue()));
                            // The trimmed text, either the picked path or the saved value, becomes
                            // the field value, and onFormSubmit copies it again on submit.
                            if(profileImage.getText().toString().trim()!=null)
                                field.setValue(profileImage.getText().toString().trim());
                            Log.d("TAG", "onResponse: img text value is "+profileImage.getText().toString().trim());

                            formContainer.addView(profileImage);
                        }else if(field.getInputType().equals("Document")) {
                            TextInputLayout inputlayout = new TextInputLayout(EditProfileActivity.this, null, com.google.android.material.R.style.Widget_MaterialComponents_TextInputLayout_OutlinedBox);
                            inputlayout.setHint(field.getFieldName());
                            inputlayout.setBoxStrokeColor(getResources().getColor(R.color.black));
                            inputlayout.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_OUTLINE);
                            inputlayout.setBoxCornerRadii(5,5,5,5);

                            inputlayout.setEndIconActivated(true);
                            inputlayout.setEndIconDrawable(getResources().getDrawable(R.drawable.baseline_attach_file_24));
                            inputlayout.setEndIconVisible(true);

                            TextInputEditText docTxt = new TextInputEditText(EditProfileActivity.this);
                            docTxt.setHint(field.getFieldName());
                            docTxt.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.baseline_attach_file_24, 0);
                            docTxt.setId(field.getId());
                            docTxt.setTextColor(getResources().getColor(R.color.text_color));
                            docTxt.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // As in Image rows, this id lets onActivityResult file the
                                    // picked path under this row.
                                    pickingFieldId = field.getId();
                                    openFile("*/*");
                                }
                            });
                            // As in Image rows, the path picked for this row is shown. Here the
                            // field value is copied after the text is set, so the picked path
                            // becomes the field value.
                            docTxt.setText(pickedPaths.get(field.getId(), field.getValue()));

                            if(docTxt.getText().toString().trim()!=null)
                                field.setValue(docTxt.getText().toString().trim());
                            Log.d("TAG", "onResponse: doc text value is "+docTxt.getText().toString().trim());

                            formContainer.addView(docTxt);

                        }else if(field.getInputType().equals("")) {
                            // A field with an empty input type gets a phone-keyboard input with no
                            // id and no initial text, so onFormSubmit cannot match it and the
                            // field's value is sent as received.
                            TextInputLayout inputlayout = new TextInputLayout(EditProfileActivity.this, null, com.google.android.material.R.style.Widget_MaterialComponents_TextInputLayout_OutlinedBox);
                            inputlayout.setHint(field.getFieldName());
                            inputlayout.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_OUTLINE);
                            inputlayout.setBoxStrokeColor(getResources().getColor(R.color.black));
                            inputlayout.setBoxCornerRadii(5,5,5,5);

                            TextInputEditText city = new TextInputEditText(EditProfileActivity.this);
                            city.setHint(field.getFieldName());
                            city.setInputType(InputType.TYPE_CLASS_PHONE);
                            city.setTextColor(getResources().getColor(R.color.text_color));

                            Log.d("TAG", "onResponse: pin text value is "+city.getText().toString().trim());
                            formContainer.addView(city);

                        }else if(field.getInputType().equals("Date")) {
                            // Like the DateTime row but date only, and unlike it this row shows
                            // the saved value; a pick writes year/month/day without padding, e.g.
                            // month index 0 and day 7 give 'Y/1/7'.
                            TextInputLayout inputlayout = new TextInputLayout(EditProfileActivity.this, null, com.google.android.material.R.style.Widget_MaterialComponents_TextInputLayout_OutlinedBox);
                            inputlayout.setHint(field.getFieldName());
                            inputlayout.setEndIconActivated(true);
                            inputlayout.setEndIconDrawable(getResources().getDrawable(R.drawable.baseline_calendar_month_24));
                            inputlayout.setEndIconVisible(true);
                            inputlayout.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_OUTLINE);
                            inputlayout.setBoxCornerRadii(5,5,5,5);

                            EditText editTextDate = new EditText(EditProfileActivity.this);
                            editTextDate.setClickable(true);
                            editTextDate.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.baseline_calendar_month_24, 0);
                            editTextDate.setFocusable(false);
                            editTextDate.setInputType(InputType.TYPE_NULL);
                            editTextDate.setEnabled(true);
                            editTextDate.setId(field.getId());
                            editTextDate.setHint(field.getFieldName());
                            editTextDate.setTextColor(getResources().getColor(R.color.text_color));
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                editTextDate.setTextColor(EditProfileActivity.this.getColor(R.color.black));
                            }

                            final Calendar calendar = Calendar.getInstance();
                            int year = calendar.get(Calendar.YEAR);
                            int month = calendar.get(Calendar.MONTH);
                            int day = calendar.get(Calendar.DAY_OF_MONTH);
                            int hr=calendar.get(Calendar.HOUR_OF_DAY);
                            int min=calendar.get(Calendar.MINUTE);

                            DatePickerDialog datePicker = new DatePickerDialog(EditProfileActivity.this, new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                                    // Writes the activity-wide selectedDate, which the dob picker
                                    // also uses; each only mirrors its text into its own view, so
                                    // the shared variable does not mix the two values.
                                    selectedDate = String.valueOf(year) + "/" + String.valueOf(month + 1) + "/" + String.valueOf(dayOfMonth);
                                    Log.d("TAG", "onDateSet: selected date is  "+selectedDate);
                                    field.setValue(selectedDate);
                                    editTextDate.setText(selectedDate);
                                }
                            }, year, month, day);

                            // Set the minimum date to the current date
                            datePicker.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);

                            editTextDate.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    datePicker.show();
                                }
                            });

                            // The saved value is shown as received, so its format can differ from
                            // the values picked here.
                            if(field!=null && field.getValue()!=null)
                                editTextDate.setText(field.getValue());
                            formContainer.addView(editTextDate);
                            Log.d("TAG", "onResponse: fields date is "+editTextDate.getText().toString());
                        }

                    }

                } else  {
                    Log.d("TAG", "onResponse: response error is  " + response.toString());
                }
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();

        if(profile.getFormId()!=null) {
            fetchForms();
        }

        Utils.storagePermissions(EditProfileActivity.this, 1);

    }

    /**
     * Copies the text of each TextInputEditText row into the Fields object whose id equals the
     * view id, then sends the whole list. Rows of other types are not read here; their own
     * listeners have already written the field values.
     */
    private void onFormSubmit(LinearLayout formContainer) {
        int childCount = formContainer.getChildCount();
        Log.d("TAG", "onResponse: child count is  "+childCount);
        // Iterate through the views and retrieve data
        for (int i = 0; i < childCount; i++) {
            View v = formContainer.getChildAt(i);
            // Contact rows sit inside a TextInputLayout, so the inner input is taken before ids
            // are compared.
            if (v instanceof TextInputLayout)
                v = ((TextInputLayout) v).getEditText();
            Log.d("TAG", "onResponse: views are " + v.toString() + " size " + fields.size());

            // Each child is compared with every field, so the work grows with children times
            // fields.
            if (fields.size()>0) {
                for (Fields field : fields) {
                    Log.d("TAG", "onFormSubmit: v id is  "+v.getId());
                    Log.d("TAG", "onFormSubmit: id is  "+field.getId());
                    // The null check has to come first, because the comparison unboxes the field
                    // id and a null id would throw. Matching is by view id, so only direct
                    // children of formContainer (or the input of a TextInputLayout child) whose id
                    // was set from a field take part.
                    if (field.getId()!=null && field.getId() == v.getId()) {
                        if (v instanceof TextInputEditText) {
                            field.setValue(((TextInputEditText) v).getText().toString());
                            Log.d("TAG", "onFormSubmit: edittext data is "+((TextInputEditText) v).getText().toString());
                        } else if (v instanceof Spinner) {
                            // Replaces the build-time listener with one that stores
                            // getSelectedItem without skipping the placeholder; no value is read
                            // from the Spinner at this point.
                            Spinner spn = (Spinner) v;
                            spn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                    String selectedItem = (String) parent.getSelectedItem();
                                    field.setValue(selectedItem);
                                    Log.d("TAG", "onFormSubmit:  data spinner value is "+selectedItem);
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {

                                }
                            });


                        } else if (v instanceof DatePicker) {
                            DatePicker datePicker = (DatePicker) v;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                Log.d("TAG", "onFormSubmit: else added text is  "+datePicker.getAutofillValue().toString().trim());
                            }

                        }
                    }

                }
            }
        }

        // fields is the list from the last form reply, now holding each row's value.
        updateProfileDetails(fields);
    }
    /**
     * Sends the fixed profile fields, plus the form when a non-empty list is given, as an
     * UPDATE_INFO request to updateStudentWithForm. Name, email, both phones, dob, gender and
     * category are taken from the views as typed; the roll number and previous-marks views are not
     * part of the request.
     */
    private void updateProfileDetails(List<Fields> fields) {

        EdoServiceRequest serviceRequest=new EdoServiceRequest();
        EdoStudent student=new EdoStudent();
        student.setId(profile.getId());
        student.setToken(profile.getUniversalToken());
        student.setName(editName.getText().toString());
        student.setEmail(editEmail.getText().toString());
        student.setPhone(editMobile.getText().toString());
        student.setDob(editDob.getText().toString());
        student.setGender(editGender.getText().toString());
        student.setCasteCategory(editCategory.getText().toString());
        student.setParentMobileNo(editParentMob.getText().toString());
        student.setUsername(profile.getUsername());

        // With null or an empty list no Form is attached, so only the fixed fields are sent.
        if(fields!=null && fields.size()>0) {
            Form form=new Form();
            form.setFields(fields);
            student.setForm(form);
        }
        EDOInstitute institute = new EDOInstitute();
        institute.setId(profile.getInstituteId());
        serviceRequest.setInstitute(institute);

        serviceRequest.setStudent(student);
        serviceRequest.setRequestType("UPDATE_INFO");

        // Unlike fetchForms, no progress bar is passed to the error listener; the reply goes to
        // createMyReqSuccessListener.
        StringRequest updateRequest = ServiceUtil.getStringRequest("updateStudentWithForm", createMyReqSuccessListener(), ServiceUtil.createMyReqErrorListener(null, this),serviceRequest);
        RequestQueueProvider.getInstance(this).getRequestQueue().add(updateRequest);

    }

    /**
     * Handles the update reply: the bar is hidden for any reply, and only an OK status shows a
     * toast and closes the screen; any other status leaves the screen open with the button still
     * showing the waiting text.
     */
    private Response.Listener<String> createMyReqSuccessListener() {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("TAG", "onResponse: updateStudentWithForm response" + response);
                 progressBar.setVisibility(View.GONE);
                EdoServiceResponse serviceResponse = Utils.convertJson(EdoServiceResponse.class, response);
                if (ServiceUtil.isResponseOk(serviceResponse)) {
                    Utils.createToast(EditProfileActivity.this,"Updated your profile successfully");
                    finish();
                }
            }
        };
    }

    public static boolean isValidEmail(CharSequence email) {
        return (!TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches());
    }
    /**
     * Returns true only when the email passes isValidEmail and both the mobile and the parent
     * mobile text are exactly 10 characters long; otherwise a toast is shown and false is
     * returned. Name, dob, gender and category may be empty.
     */
    private boolean isValidate() {
        if(editName.getText().toString()==null || editEmail.getText().toString()==null ||
                editDob.getText().toString()==null || editGender.getText().toString()==null ||
                editCategory.getText().toString()==null || editPreviousMarks.getText().toString()==null) {

            Utils.createToast(EditProfileActivity.this,"Please provide required details....");
        }
        else {
            // Length counts characters, not digits; a 9-character number fails and any
            // 10-character text passes.
            if (isValidEmail(editEmail.getText().toString()) &&
                    editMobile.getText().toString() != null && editMobile.getText().length() == 10 &&
                    editParentMob.getText().toString() != null && editParentMob.getText().length() == 10) {
                return true;
            }
            else{
                Utils.createToast(EditProfileActivity.this,"Please enter valid email address or mobile number");
            }
        }
        return false;
    }
    /**
     * Posts the picked file and a JSON request as the multipart parts 'file' and 'request', with
     * the student's token in the AuthToken header; a success reply goes to handleResponse. Any
     * exception while building the parts, such as a missing file, is printed and nothing is sent.
     */
    private void uploadImage(String filePath) {
        progressBar.setVisibility(View.VISIBLE);
        Utils.createToast(EditProfileActivity.this,"Please Wait , Profile pic is being uploading.");



        RequestParams params = new RequestParams();
        try {
                if (filePath != null) {
                    params.put("file", new File(filePath));
                    Log.d("TAG", "uploadImage:c is  " + filePath);
                }

                // prepareUploadImage calls toString on the institute id, so a null id ends in the
                // catch below and no upload happens.
                EdoServiceRequest serviceRequest = prepareUploadImage();
                params.put("request", Utils.convertToJson(serviceRequest));
                // The params carry the auth token, so they are not printed
                System.out.println("Sending params");
                AsyncHttpClient client = new AsyncHttpClient();
                if (serviceRequest.getStudent() != null)
                    client.addHeader("AuthToken", serviceRequest.getStudent().getToken());

                System.out.println("Calling URL https://service.example:8443/app/service/updateProfilePic and headers " + client);
                client.post("https://service.example:8443/app/service/updateProfilePic", params, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int i, Header[] headers, byte[] bytes) {
                        try {
                            String str = new String(bytes, "UTF-8");
                            System.out.println("Profile Upload Response is ==>" + str);
                            progressBar.setVisibility(View.VISIBLE);
                            handleResponse(str);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                        // A failed upload shows a toast and leaves the progress bar as it was.
                        Utils.createToast(getApplicationContext(), "Failed to upload image");
                        try {
                            System.out.println("Failed Response is==>" + bytes + " : " + i);
                            if (bytes != null) {
                                new String(bytes, "UTF-8");
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
         catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds the minimal request for the picture upload: student id, token and institute id as
     * text inside the student record, plus the same institute id in the institute record.
     */
    private EdoServiceRequest prepareUploadImage() {
        EdoServiceRequest edoServiceRequest = new EdoServiceRequest();
        EdoStudent student = new EdoStudent();
        student.setId(profile.getId());
        student.setToken(profile.getUniversalToken());
        student.setInstituteId(profile.getInstituteId().toString());

        edoServiceRequest.setStudent(student);

        EDOInstitute institute = new EDOInstitute();
        institute.setId(profile.getInstituteId());
        edoServiceRequest.setInstitute(institute);
        return edoServiceRequest;
    }

    /**
     * Accepts only a reply whose status code is 200. On success with a local path it shows that
     * file, passes the server's picture URL back to the caller with result code 1, records the
     * path on the profile and relaunches this screen on top of itself; any other reply hides the
     * bar and shows a failure toast.
     */
    private void handleResponse(String response) {
        progressBar.setVisibility(View.VISIBLE);
        EdoServiceResponse resp = ServiceUtil.fromJson(response, EdoServiceResponse.class);
        Log.d("TAG", "handleResponse: "+response);
        // A null reply or one without a status counts as a failure.
        if (resp != null && resp.getStatus()!=null && resp.getStatus().getStatusCode() == 200) {
            if(filePath!=null &&!TextUtils.isEmpty(filePath)) {
                Glide.with(EditProfileActivity.this).load(filePath).placeholder(getResources().getDrawable(R.drawable.round_img)).into(profilePic);
                Intent intent = new Intent();
                // A 200 reply must carry a student, as its picture URL is read directly.
                intent.putExtra("profileUrl",resp.getStudent().getProfilePic());
                setResult(1, intent);
                profile.setProfilePic(filePath);
                progressBar.setVisibility(View.GONE);
            }
            else
                Glide.with(this).load(getResources().getDrawable(R.drawable.round_img)).into(profilePic);

            Utils.createToast(EditProfileActivity.this,"Profile image submitted successfully");

            // CLEAR_TOP with SINGLE_TOP reuses this instance, already on top, instead of stacking
            // a copy; the platform pauses and resumes it around the new intent, so onResume
            // fetches the form again.
            Intent intent = new Intent(EditProfileActivity.this, EditProfileActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);

        }
        else {
            progressBar.setVisibility(View.GONE);
            Utils.createToast(EditProfileActivity.this,"Failed to submit Profile image");
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 is the profile-picture picker in onCreate, whose file is uploaded; 2 is
        // openFile for form rows. A cancelled pick does not return RESULT_OK and is ignored.
        if ((requestCode == 1 || requestCode == 2) && resultCode == RESULT_OK) {
            // RESULT_OK without a Uri shows a retry toast instead.
            if (data.getData() != null) {
                // This runs before onResume, so a path picked for a form row is kept when the form
                // is rebuilt, and that row shows it. When FileUtils.getPath returns null, nothing
                // is uploaded or kept and no message is shown.
                filePath= FileUtils.getPath(EditProfileActivity.this, data.getData());
                Log.d("TAG", "onActivityResult:filepath is  "+filePath);

                // Code 1 sends the file at once; code 2 stores it under pickingFieldId, replacing
                // any earlier pick for the same row.
                if (filePath != null && requestCode == 1) {
                    uploadImage(filePath);
                } else if (filePath != null) {
                    pickedPaths.put(pickingFieldId, filePath);
                }
            }   else
                Utils.createToast(EditProfileActivity.this, "Something went wrong , Try again!");
        }


    }


     /**
      * Writes file into destFile as a zip archive holding one entry named after the source file,
      * copying 1024 bytes at a time, and returns destFile. Closing the zip stream also closes
      * fileOutputStream, so the later close has no further effect.
      */
     public File compressFile(File file, File  destFile) throws IOException {
         FileInputStream fileInputStream=new FileInputStream(file);
         FileOutputStream fileOutputStream=new FileOutputStream(destFile);
         ZipOutputStream zipOutputStream=new ZipOutputStream(fileOutputStream);
         zipOutputStream.putNextEntry(new ZipEntry(file.getName()));
         byte[] buffer=new byte[1024];
         int byte_count;
         // read returns -1 at end of file and, with a non-empty buffer, never 0, so the loop ends
         // only when the data runs out.
         while ((byte_count=fileInputStream.read(buffer))>=0){
             zipOutputStream.write(buffer,0, byte_count);
         }
         zipOutputStream.closeEntry();
         zipOutputStream.close();

         fileInputStream.close();
         fileOutputStream.close();
         return  destFile;
     }

    /**
     * Opens a file chooser for the given MIME type. The result comes back with request code 2.
     */
    public void openFile(String mimeType) {

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);

        // Filter to only show results that can be "opened", such as a
        // file (as opposed to a list of contacts or timezones)
        intent.setType(mimeType);
        intent.addCategory(Intent.CATEGORY_OPENABLE);


        // A file-manager pick action, tried first; its type goes in the CONTENT_TYPE extra rather
        // than through setType.
        Intent vendorPickIntent = new Intent("com.sec.android.app.myfiles.PICK_DATA");
        vendorPickIntent.putExtra("CONTENT_TYPE", mimeType);
        vendorPickIntent.addCategory(Intent.CATEGORY_DEFAULT);

        Intent chooserIntent;
        // When that action resolves, the chooser offers it with the standard GET_CONTENT intent as
        // an extra choice; otherwise only the standard intent is offered.
        if (getPackageManager().resolveActivity(vendorPickIntent, 0) != null) {
            chooserIntent = Intent.createChooser(vendorPickIntent, "Open file");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{intent});
        } else {
            chooserIntent = Intent.createChooser(intent, "Open file");
        }

        try {
            // Request code 2: onActivityResult keeps the path for the form rows without uploading it.
            startActivityForResult(chooserIntent, 2);
        } catch (ActivityNotFoundException e) {
            // Shown when no activity can handle the chooser, so no result comes back and
            // pickingFieldId is simply overwritten by the next tap.
            Toast.makeText(getApplicationContext(), "No suitable File Manager was found.", Toast.LENGTH_SHORT).show();
        }

    }
}

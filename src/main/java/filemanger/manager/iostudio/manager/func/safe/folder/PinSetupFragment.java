/*
 * Collects an email to go with a PIN for the safe folder and then saves both. onCreate reads mode
 * and pin from the arguments and initViews sets up the first prompt. Menu items or the IME's
 * done/next key call submitEmail, which keeps counter at 0 until a valid email is typed and then
 * asks for it again to confirm; an email picked from the account chooser completes at once.
 * onSetupComplete stores the pin and email in default shared preferences, then either finishes the
 * activity with RESULT_OK or replaces the setup screens with SafeFileFragment.
 */
package filemanger.manager.iostudio.manager.func.safe.folder;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.textfield.TextInputLayout;

import app.util.ThemeManager;

import filemanger.manager.iostudio.manager.MyApplication;

import format2.CommonUtils;
import app.util.DimenUtils;
import format2.ToastUtils2;

import files.fileexplorer.filemanager.R;

import fragment.ToolbarFragment;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class PinSetupFragment extends ToolbarFragment implements View.OnClickListener, TextView.OnEditorActionListener, TextWatcher {
    private TextView description;
    private TextView title;
    private TextInputLayout textInputLayout;
    private EditText editText;
    private View chooseAccountLayout;
    /**
     * Filled only from the account chooser result; an email found in it is accepted on the first
     * entry with no confirmation step.
     */
    private List<String> emailList;
    private String pin;
    private String email;
    /**
     * submitEmail acts only in modes 1 and 2; in mode 3 onSetupComplete finishes the activity with
     * RESULT_OK.
     */
    private int mode;
    /**
     * 0 while the first email is entered, 1 once it has passed validation and must be typed again;
     * onPrepareOptionsMenu also uses it to choose the visible menu item.
     */
    private int counter;

    private void setAccount() {
        if (emailList == null || emailList.isEmpty()) {
            return;
        }
        editText.setText(emailList.get(0));
    }

    private static boolean checkEmail(String string) {
        // Null or empty input fails before the pattern is tried.
        return !TextUtils.isEmpty(string) && Patterns.EMAIL_ADDRESS.matcher(string).matches();
    }

    /*
     *	static method
     */

    static String getSavedEmail() {
        // Reads the same "_email" key that savePin writes; null when nothing has been saved.
        return PreferenceManager.getDefaultSharedPreferences(MyApplication.requireApp())
                .getString("_email", null);
    }

    public static boolean hasSavedEmail() {
        return !TextUtils.isEmpty(getSavedEmail());
    }

    private void submitEmail() {
        if (!isAlive()) {
            return;
        }
        if (mode == 1 || mode == 2) {
            boolean check;
            if (counter == 0) {
                // Step one: an email that appears in the chosen account list completes setup
                // straight away.
                if (emailList != null && !emailList.isEmpty() && emailList.contains(editText.getText().toString())) {
                    check = true;
                } else {
                    check = false;
                }

                if (check) {
                    email = editText.getText().toString();
                    onSetupComplete();
                } else {
                    email = editText.getText().toString();
                    // A typed email must match the platform email pattern. On failure the error
                    // text and error background stay until the next edit, when afterTextChanged
                    // resets them.
                    if (!PinSetupFragment.checkEmail(email)) {
                        textInputLayout.setErrorEnabled(true);
                        textInputLayout.setError(getString(R.string.g9));
                        editText.setBackgroundResource(R.drawable.s0);
                    } else {
                        // Valid: move to the confirm step, clear the field and rebuild the menu so
                        // onPrepareOptionsMenu swaps the visible item.
                        ++counter;
                        if (chooseAccountLayout.getVisibility() == View.VISIBLE) {
                            chooseAccountLayout.setVisibility(View.GONE);
                        }

                        description.setVisibility(View.GONE);
                        title.setText(R.string.ga);
                        editText.setText("");
                        getActivity().invalidateOptionsMenu();
                    }
                }
            } else if (TextUtils.equals(editText.getText().toString(), email)) {
                onSetupComplete();
            } else {
                textInputLayout.setErrorEnabled(true);
                textInputLayout.setError(getString(R.string.g8));
                editText.setBackgroundResource(R.drawable.s0);
            }
        }
    }

    private void focusEdit() {
        editText.requestFocus();
        toggleKeyboard(true, editText);
    }

    public static PinSetupFragment newInstance(int mode, String pin) {
        Bundle bundle = new Bundle();
        bundle.putInt("mode", mode);
        // Stored as a Serializable; onCreate reads it back with getString, which works because the
        // stored value is a String.
        bundle.putSerializable("pin", pin);
        PinSetupFragment pinSetup = new PinSetupFragment();
        pinSetup.setArguments(bundle);
        return pinSetup;
    }

    // save pin and email to default shared preferences
    private static void savePin(String pin, String email) {
        // Nothing is written unless both values are non-null; apply writes asynchronously.
        if (pin != null && email != null) {
            PreferenceManager.getDefaultSharedPreferences(MyApplication.requireApp()).edit()
                    .putString("_pin", pin)
                    .putString("_email", email)
                    .apply();
        }
    }

    private void onSetupComplete() {
        this.toggleKeyboard(false, editText);

        savePin(pin, email);

        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Mode 3, an already unlocked folder or a pending move returns RESULT_OK and finishes.
        // Otherwise the setup screens are replaced by the file list.
        if (mode != 3 && !SafeFolderActivity.navigator.isUnlocked() && !SafeFolderActivity.isPendingMove()) {
            if (!wasResumed()) {
                FragmentManager fm = getActivity().getSupportFragmentManager();
                // Unwinds the setup screens before the file list is shown. With more than one
                // entry, the entry below the top is inspected and the top is popped; that entry is
                // popped as well if it is named after PinLockFragment, the name showFragment gives
                // when saveBackStack is true. With one entry or none, a single pop is attempted.
                int counter = fm.getBackStackEntryCount();
                if (counter > 1) {
                    FragmentManager.BackStackEntry entry = fm.getBackStackEntryAt(counter - 2);
                    fm.popBackStackImmediate();
                    if (PinLockFragment.class.getSimpleName().equals(entry.getName())) {
                        fm.popBackStackImmediate();
                    }
                }
                else {
                    fm.popBackStackImmediate();
                }
                // Replaces the container without adding a back stack entry.
                SafeFolderActivity.navigator.showFragment(
                        activity.getSupportFragmentManager(),
                        new SafeFileFragment(), false);
            }
        } else {
            // A move waiting for the PIN (CommonControlFragment) resumes on RESULT_OK.
            SafeFolderActivity.setPendingMove(false);
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
        }
        // Mode 1 also shows a confirmation toast, after either branch.
        if (mode == 1) {
            ToastUtils2.show(R.string.lm);
        }
    }

    private void toggleKeyboard(boolean show, View editText) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (show) {
            imm.showSoftInput(editText, 0);
        } else {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    /*
     *	pulic method
     */

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            toggleKeyboard(false, editText);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (!isAlive())
            return false;
        switch (item.getItemId()) {
            case android.R.id.home:
                if (!wasResumed()) {
                    toggleKeyboard(false, editText);
                    getActivity().onBackPressed();
                }
                break;
            case R.id.k7:
            case R.id.ts:
            case R.id.ye:
                // Next, done and check all submit; which of them is visible depends on counter.
                submitEmail();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem next = menu.findItem(R.id.k7);
        MenuItem done = menu.findItem(R.id.ts);
        MenuItem check = menu.findItem(R.id.ye);
        // counter 0 shows done and hides next, counter above 0 does the opposite; check is always
        // hidden.
        if(counter > 0){
            if(next != null)next.setVisible(true);
            if(done != null)done.setVisible(false);
        } else {
            if(next != null)next.setVisible(false);
            if(done != null)done.setVisible(true);
        }
        if(check != null)check.setVisible(false);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        final PinSetupFragment pinSetupFragment = this;
        // Posted to the EditText's queue so the focus and keyboard request run after the view has
        // been attached.
        this.editText.post( () -> {
            pinSetupFragment.focusEdit();
        });
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Any edit clears the error state and restores the normal background replaced by
        // submitEmail's failure branches.
        this.textInputLayout.setError((CharSequence) null);
        this.textInputLayout.setErrorEnabled(false);
        editText.setBackgroundResource(R.drawable.rz);
    }

    @Override
    public void beforeTextChanged(CharSequence a, int a1, int a2, int a3) {
    }

    @Override
    protected int getLayoutId() {
        return R.layout.d6;
    }

    @Override
    protected void initViews(View view) {
        // Reset so a newly created view starts at the first email step.
        counter = 0;
        description = (TextView) view.findViewById(R.id.j1);
        title = (TextView) view.findViewById(R.id.l4);
        textInputLayout = (TextInputLayout) view.findViewById(R.id.l3);
        editText = (EditText) view.findViewById(R.id.l2);
        chooseAccountLayout = view.findViewById(R.id.mp);
        // choosing an account needs AccountManager.newChooseAccountIntent (API 23)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && mode == 2) {
            chooseAccountLayout.setVisibility(View.VISIBLE);
        }
        chooseAccountLayout.setOnClickListener(this);
        editText.setOnEditorActionListener(this);
        editText.addTextChangedListener(this);
        ActionBar actionBar = ((AppCompatActivity) this.getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.hl);
        actionBar.setTitle((CharSequence) null);
        // The description embeds the pin in the theme accent colour. toHexString of an opaque
        // colour gives 8 hex digits and substring(2) drops the alpha byte, e.g. ff2196f3 becomes
        // 2196f3 for the font tag.
        if (mode == 1 || mode == 2) {
            title.setText(R.string.g_);
            description.setText(Html.fromHtml(getString(R.string.pd,
                    String.format(Locale.ENGLISH,
                            "<font color='#" + Integer.toHexString(ThemeManager.getThemeColor(files.fileexplorer.filemanager.R.attr.colorAccent)).substring(2) + "'>%s</font>",
                            pin))));
            description.setVisibility(View.VISIBLE);
            actionBar.setSubtitle(R.string.sd);
        }
        this.setHasOptionsMenu(true);
    }

    @Override
    public void onClick(View v) {
        if (!isAlive()) {
            return;
        }

        switch (v.getId()) {
            case R.id.mp:
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    break;
                }
                // All-null arguments leave the chooser unfiltered; the pick comes back to
                // onActivityResult under request code 33651.
                startActivityForResult(
                        AccountManager.newChooseAccountIntent(null, null, null, null, null, null, null),
                        33651);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        // Only done and next submit; returning false for any other action leaves it to the view's
        // default handling.
        if (i != EditorInfo.IME_ACTION_DONE && i != EditorInfo.IME_ACTION_NEXT) {
            return false;
        }
        if (!DimenUtils.isKeyboardShown(getActivity())) {
            toggleKeyboard(false, editText);
        }
        submitEmail();
        return true;
    }

    @Override
    public void onTextChanged(CharSequence a, int a1, int a2, int a3) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 33651: {
                if (resultCode == Activity.RESULT_OK) {
                    // A chosen account name that passes checkEmail becomes the only candidate;
                    // otherwise every account email from CommonUtils is offered, and setAccount
                    // fills in the first one.
                    String email = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    if (checkEmail(email)) {
                        emailList = Collections.singletonList(email);
                    } else {
                        emailList = CommonUtils.getAccountEmails(getContext());
                    }
                    setAccount();
                }
                break;
            }
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            mode = bundle.getInt("mode");
            pin = bundle.getString("pin");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Cleared first so that only this fragment's items remain after inflation.
        if (menu != null)
            menu.clear();
        menuInflater.inflate(R.menu.e, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
    }
}

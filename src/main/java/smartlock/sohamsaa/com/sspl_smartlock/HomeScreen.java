/*
 * Takes a lock ID typed by the user, computes a key from it with MyClass.main, and hands both to a
 * PinScreen fragment that replaces this one in the container. Rejected input only shows the error
 * label and navigates nowhere. The shared MainActivity title view is written here, so MainActivity
 * must have created it before this fragment inflates its layout.
 */
package smartlock.sohamsaa.com.sspl_smartlock;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.sohamsaa.MyClass;

public class HomeScreen extends Fragment {
    EditText et_lockId;
    TextView tv_errormesg;
    TextView tv_lockId;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view=inflater.inflate(R.layout.homescreen, container, false);

        MainActivity.tv_appName.setText("Smart Lock");

        et_lockId=view.findViewById(R.id.et_lockId);
        tv_errormesg=view.findViewById(R.id.tv_errormesg);

        Button btn_generatePIN=view.findViewById(R.id.btn_generatePIN);

        // The error label starts hidden, is shown after a rejected click, and is hidden again by
        // the next accepted one.
        tv_errormesg.setVisibility(View.GONE);

        btn_generatePIN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String sLockId=et_lockId.getText().toString().trim();
                // Only emptiness after trimming is tested; the length test adds nothing to it, and
                // the numeric form of the text is left to the parse below.
                if(!sLockId.isEmpty() && sLockId.length()>=1){
                    InputMethodManager inputManager = (InputMethodManager) getContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Hides the soft keyboard before navigating, so it does not stay open over the
                    // next screen.
                    inputManager.hideSoftInputFromWindow( getView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    int nLockID=Integer.parseInt(sLockId);
                    tv_errormesg.setVisibility(View.GONE);
                    FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    Bundle mBundle=new Bundle();
                    // The key is computed before the transaction commits, and both values go into
                    // the arguments bundle under "LockID" and "GeneratedKey", the names the
                    // PinScreen arguments carry.
                    int GeneratedKey=MyClass.main(nLockID);
                    mBundle.putInt("LockID", nLockID);
                    mBundle.putInt("GeneratedKey", GeneratedKey);
                    PinScreen mPinScreen=new PinScreen();
                    mPinScreen.setArguments(mBundle);
                    fragmentTransaction.replace(R.id.container, mPinScreen);
                    // With a back-stack entry, Back returns to this lock ID screen instead of
                    // leaving the activity.
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                }
                else tv_errormesg.setVisibility(View.VISIBLE);
            }
        });
        return view;
    }
}

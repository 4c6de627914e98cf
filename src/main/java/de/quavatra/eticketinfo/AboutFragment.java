/*
 * Builds the about page. It inflates the layout, merges three JSON-backed info lists into one list
 * shown by a child AboutInfoFragment, wires a button that opens ThirdPartyLicenseActivity, and
 * writes the installed version name into the footer. The steps in onCreateView run in a fixed
 * order because the later steps use the views found first.
 */
package de.quavatra.eticketinfo;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

public class AboutFragment extends Fragment {
	private View root;
	private Button thirdPartyButton;
	private TextView footer;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		root = inflater.inflate(R.layout.fragment_about, container, false);

		// Must run before setupThirdPartyLibrariesButton and updateVersionString, which both
		// dereference the button and footer set here.
		findViews();
		createFragments();
		setupThirdPartyLibrariesButton();
		updateVersionString();
		
		return root;
	}

	private void createFragments() {

        final ArrayList<AboutInfoElement> companyInfoList = LocalJsonHelper.getAboutData(getActivity(), R.raw.info);
        final ArrayList<AboutInfoElement> dataPrivacyList = LocalJsonHelper.getAboutData(getActivity(), R.raw.datenschutz);
        final ArrayList<AboutInfoElement> ivuList = LocalJsonHelper.getAboutData(getActivity(), R.raw.ivu);

        // The order of these appends fixes the on-screen order: entries from R.raw.info, then
        // R.raw.ivu, then R.raw.datenschutz. companyInfoList itself is extended rather than
        // copied.
        companyInfoList.addAll(ivuList);
        companyInfoList.addAll(dataPrivacyList);

		// The child fragment manager nests the info list inside this fragment, so its lifecycle
		// follows this fragment's lifecycle.
		getChildFragmentManager().beginTransaction().replace(R.id.fragment_about_info, AboutInfoFragment.newInstance(companyInfoList)).commit();
	}
	
	private void findViews() {
		thirdPartyButton = root.findViewById(R.id.third_party_button);
		footer = root.findViewById(R.id.footer);
	}
	
	private void setupThirdPartyLibrariesButton() {
		thirdPartyButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), ThirdPartyLicenseActivity.class);
				startActivity(intent);
			}
		});
	}
	
	private void updateVersionString() {
		try {
			// The version name is read at runtime from the installed package. For example, a
			// versionName of "21.1.5" makes the footer read "App Version 21.1.5".
			String version = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
			footer.setText("App Version " + version);
		} catch (PackageManager.NameNotFoundException e) {
			// If the lookup fails, the footer keeps the text it got from the layout.
			e.printStackTrace();
		}
	}
}

// Stand-in for ADAL's IWindowComponent (see AuthenticationContext in stubs/): what would start the
// sign-in page (an activity or fragment).
package com.microsoft.aad.adal;

import android.content.Intent;

public interface IWindowComponent {
    void startActivityForResult(Intent intent, int requestCode);
}

// Stand-in for the image picker package's OnImagePickerPermissionsCallback: the host activity takes
// the listener that gets its permission results.
package com.imagepicker.permissions;

import com.facebook.react.modules.core.PermissionListener;

public interface OnImagePickerPermissionsCallback {
    void setPermissionListener(PermissionListener listener);
}

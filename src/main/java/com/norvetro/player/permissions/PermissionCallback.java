/*
 * The callback that PermissionsHelper calls once per request, with a single yes-or-no outcome.
 */
package com.norvetro.player.permissions;

public interface PermissionCallback {

    void permissionGranted();

    void permissionRefused();
}

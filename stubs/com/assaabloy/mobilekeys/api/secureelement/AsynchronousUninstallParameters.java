// Stand-in for the mobile keys SDK's uninstall request (a software secure element uninstalls at once).
package com.assaabloy.mobilekeys.api.secureelement;

public class AsynchronousUninstallParameters {
}

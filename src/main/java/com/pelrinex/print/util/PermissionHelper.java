/*
 * Decides which print sources and target printer types the stored client permissions allow, and
 * replaces those stored permissions. Each getInstance builds a new helper that reads the first
 * ClientPermissions from RealmStore once, in its constructor, so a helper reflects the store only
 * as of its creation and a new one is needed after updatePermissions. A source or target is
 * allowed only when its permission group exists and is managed and its own Permission exists and
 * is visible. getAllowedTargets and getAllowedSources run the single checks over fixed lists and
 * keep that list order.
 */
package com.pelrinex.print.util;

import com.pelrinex.print.models.ClientPermissions;
import com.pelrinex.print.models.Permission;
import com.pelrinex.print.models.PrintSource;
import com.pelrinex.print.models.PrintSourcePermissions;
import com.pelrinex.print.models.PrintTargetPermissions;
import com.pelrinex.print.models.PrinterType;
import com.pelrinex.print.store.RealmStore;

import java.util.ArrayList;

public class PermissionHelper {

    /**
     * These three fields stay null when no ClientPermissions is stored, which makes every check
     * return false.
     */
    private PrintSourcePermissions sourcePermissions;
    private PrintTargetPermissions targetPermissions;
    private Permission uqPairingPermission;

    private PermissionHelper() {
        ClientPermissions clientPermissions = RealmStore.getInstance().findFirst(ClientPermissions.class);
        // Leaving the fields null here is how an empty store turns into "nothing allowed".
        if (clientPermissions == null)
            return;
        this.targetPermissions = clientPermissions.getPrintTargetPermissions();
        this.sourcePermissions = clientPermissions.getPrintSourcePermissions();
        this.uqPairingPermission = clientPermissions.getUqPairingPermission();
    }

    public static PermissionHelper getInstance() {
        // Not a singleton: every call re-reads the store, so results follow the latest saved
        // permissions.
        return new PermissionHelper();
    }

    public boolean isUqPairingAllowed() {
        // Both flags on the pairing permission must be set; a missing permission counts as not
        // allowed.
        return (uqPairingPermission != null && uqPairingPermission.isManaged() && uqPairingPermission.isVisible());
    }

    public boolean isSourceAllowed(PrintSource source) {
        // A missing or unmanaged source group refuses every source before any lookup.
        if (sourcePermissions == null || !sourcePermissions.isManaged())
            return false;
        Permission permission = null;
        // A source with no case here leaves permission null and is reported as not allowed.
        switch (source) {
            case OPEN_IN:
                permission = sourcePermissions.getOpenInPermission();
                break;
            case OPEN_IN_MDM:
                permission = sourcePermissions.getOpenInMdmPermission();
                break;
            case LOCAL_DOCUMENT:
                permission = sourcePermissions.getLocalDocumentPermission();
                break;
            case CLOUD_DOCUMENT:
                permission = sourcePermissions.getCloudDocumentPermission();
                break;
            case BOX:
                permission = sourcePermissions.getBoxPermission();
                break;
            case DROPBOX:
                permission = sourcePermissions.getDropBoxPermission();
                break;
            case GOOGLE_DRIVE:
                permission = sourcePermissions.getGoogleDrivePermission();
                break;
            case ONE_DRIVE:
                permission = sourcePermissions.getOneDrivePermission();
                break;
            case WATCH_DOX:
                permission = sourcePermissions.getWatchdoxPermission();
                break;
            case PHOTO:
                permission = sourcePermissions.getPhotoPermission();
                break;
            case WEB_SITE:
                permission = sourcePermissions.getWebSitePermission();
                break;
            case CLIPBOARD:
                permission = sourcePermissions.getClipBoardPermission();
                break;
            case UQ:
                permission = sourcePermissions.getUqPermission();
                break;
            case FAX:
                permission = sourcePermissions.getFaxPermission();
                break;
        }
        // For example BOX with a visible box permission gives true, while a null or hidden one
        // gives false.
        return (permission != null && permission.isVisible());
    }

    public boolean isTargetAllowed(PrinterType printerType) {
        // Same gate as for sources: a missing or unmanaged target group refuses every printer
        // type.
        if (targetPermissions == null || !targetPermissions.isManaged())
            return false;
        Permission permission = null;
        switch (printerType) {
            case QR_PRINTERS:
                permission = targetPermissions.getScanQrCodePermission();
                break;
            case MRU:
                permission = targetPermissions.getMruPermission();
                break;
            case PARTNER_PRINTERS:
                permission = targetPermissions.getPartnerPrintersPermission();
                break;
            case ENTERPRISE_PRINTERS:
                permission = targetPermissions.getEnterprisePrintersPermission();
                break;
            case HOME_PRINTERS:
                permission = targetPermissions.getHomePrintersPermission();
                break;
            case RECENT_PRINTERS:
                permission = targetPermissions.getRecentPrintersPermission();
                break;
            case AIR_PRINT:
                permission = targetPermissions.getAirPrintPermission();
                break;
            case FAX:
                permission = targetPermissions.getFaxPermission();
                break;
            case UQ:
                permission = targetPermissions.getUqPermission();
                break;
        }
        return (permission != null && permission.isVisible());
    }

    public ArrayList<PrinterType> getAllowedTargets() {
        ArrayList<PrinterType> allowedTargets = new ArrayList<>();
        // Results follow this order: home, enterprise, partner, recent, QR, UQ, fax, AirPrint. MRU
        // has a case in isTargetAllowed but is not listed, so it never appears in this result.
        PrinterType[] printerTypes = new PrinterType[]{
                PrinterType.HOME_PRINTERS,
                PrinterType.ENTERPRISE_PRINTERS,
                PrinterType.PARTNER_PRINTERS,
                PrinterType.RECENT_PRINTERS,
                PrinterType.QR_PRINTERS,
                PrinterType.UQ,
                PrinterType.FAX,
                PrinterType.AIR_PRINT};
        for (PrinterType printerType : printerTypes) {
            if (isTargetAllowed(printerType)) {
                allowedTargets.add(printerType);
            }
        }
        return allowedTargets;
    }

    public ArrayList<PrintSource> getAllowedSources() {
        ArrayList<PrintSource> allowedSources = new ArrayList<>();
        // Lists all fourteen sources handled by isSourceAllowed; the result keeps this order, with
        // FAX before UQ.
        PrintSource[] printSources = new PrintSource[]{
                PrintSource.OPEN_IN,
                PrintSource.OPEN_IN_MDM,
                PrintSource.LOCAL_DOCUMENT,
                PrintSource.CLOUD_DOCUMENT,
                PrintSource.BOX,
                PrintSource.DROPBOX,
                PrintSource.GOOGLE_DRIVE,
                PrintSource.ONE_DRIVE,
                PrintSource.WATCH_DOX,
                PrintSource.PHOTO,
                PrintSource.WEB_SITE,
                PrintSource.CLIPBOARD,
                PrintSource.FAX,
                PrintSource.UQ
        };
        for (PrintSource printSource : printSources) {
            if (isSourceAllowed(printSource)) {
                allowedSources.add(printSource);
            }
        }
        return allowedSources;
    }

    public void updatePermissions(ClientPermissions newPermissions) {

        // A null argument leaves the stored permissions unchanged.
        if (newPermissions == null)
            return;

        ClientPermissions clientPermissions = RealmStore.getInstance().findFirst(ClientPermissions.class);
        // Before the new set is written, the old pairing roles and every stored Permission are
        // deleted, not only those linked to the old record, so no old permission rows remain next
        // to the new ones.
        if (clientPermissions != null && clientPermissions.isManaged()) {
            RealmStore.getInstance().deleteList(clientPermissions.getUqPairingRoles());
            RealmStore.getInstance().deleteAll(Permission.class);
        }

        // Helpers created before this call keep their old fields; getInstance must be called again
        // to see the new permissions.
        RealmStore.getInstance().replace(newPermissions);
    }

}

/*
 * Restricts who can reach a file or directory. Where the file system offers POSIX attributes, only
 * the owner keeps access; where it offers ACLs, the ACL is rebuilt around principals matched as
 * Administrators and SYSTEM. main and mainDirect both go through setPermissions, which picks the
 * branch from whichSystem, set once in the static initializer. Before the ACL branch writes
 * anything, userHasRights applies the same full-control entries to a scratch directory and reads
 * them back, and its verdict is cached in MAIN_ACCESS_FAILURE for the rest of the process. Matched
 * principals are cached in the *_STATIC fields, and every log line collects in lastFinalString
 * until mainDirect returns and empties it.
 */
package org.jalnelin;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryFlag;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.DosFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.UserPrincipal;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

/**
 * Every member is static, so the principal caches, the probe verdict, the log buffer and the
 * platform choice are shared by all calls in the process, and only mainDirect ever resets anything
 * (the log).
 */
public class FilePermissions {
    /**
     * These constants are compared with UserPrincipal.hashCode() values, and every such comparison
     * is paired with a display-name suffix test on toString() such as " (Alias)" or " (Well-known
     * group)". A number alone therefore never selects a principal, although some name-only tests
     * below can.
     */
    private static final int ADMINISTRATOR_GROUP_ALIAS = -1529484939;
    private static final int SYSTEM_GROUP_WELLKNOWN = 1353340309;
    private static final int EVERYONE_GROUP_WELLKNOWN= 1983314942;
    private static final int TRUSTEDINSTALLER_GROUP_WELLKNOWN= -1547979861;
    private static final int REMOTEDESKTOP_GROUP_ALIAS = -1529484907;
    private static final int IIS_IUSRS_GROUP_ALIAS = -1529484873;
    private static final int USER_GROUP_ALIAS = -1529484938;
    private static final int NETWORK_USER = 1353340332;
    private static final int ALL_APPLICATION_PACKAGES = -922305661;
    private static final int ALL_RESTRICTED_APPLICATION_PACKAGES = -922305660;
    /**
     * Cross-call caches: each holds the first matching principal found by any call, and a later
     * ACL that lacks that principal borrows it from here. Once set, a cache is never overwritten.
     */
    private static UserPrincipal EVERYONE_STATIC = null;
    private static UserPrincipal USERS_STATIC = null;
    private static UserPrincipal OWNERSYSTEM_STATIC = null;
    private static UserPrincipal OWNERADMIN_STATIC = null;
    /**
     * Set by the first call that reaches the Public-folder scan, even if the scan then fails, so
     * that scan runs at most once per process.
     */
    private static boolean uaProcessed = false;
    /**
     * Probe state: 0 means userHasRights has not concluded, 1 means it failed (mainDirect then
     * stops touching paths), and 2 means it succeeded (later probes return true at once).
     */
    private static int MAIN_ACCESS_FAILURE = 0;
    /**
     * Log buffer filled by System_out_println and handed out and cleared by mainDirect.
     */
    private static String lastFinalString ="";
    /**
     * 0 means no supported attribute view, 1 means ACL and 2 means POSIX; setPermissions does
     * nothing for 0.
     */
    private static int whichSystem = 0;
    static {
        try {
            // POSIX is tested first, so a file system that advertises both views takes the POSIX
            // branch. An exception leaves the value at 0.
            Set<String> teste = FileSystems.getDefault().supportedFileAttributeViews();
            if (teste.contains("posix")) {
                whichSystem = 2;
            }
            else {
                if (teste.contains("acl")) {
                    whichSystem = 1;
                }
            }
        }
        catch (Exception e) {
        }
    }
    /**
     * Always appends the line plus CRLF to lastFinalString, and prints it only when verbose is
     * set; the buffer keeps growing until mainDirect empties it.
     */
    private static void System_out_println(String logInline, boolean verbose) {
        lastFinalString += logInline + "\r\n";
        if (verbose) System.out.println(logInline);
    }
    /**
     * The set replaces every mode bit, so group and others lose all access. For example, a file at
     * rwxr-xr-x becomes rw------- and a directory becomes rwx------.
     */
    private static void setUnixPermissions(Path path) throws IOException {
        Set<PosixFilePermission> perms = new HashSet<PosixFilePermission>();
        //add owners permission
        perms.add(PosixFilePermission.OWNER_READ);
        perms.add(PosixFilePermission.OWNER_WRITE);
        if (path.toFile().isDirectory()) perms.add(PosixFilePermission.OWNER_EXECUTE);
        Files.setPosixFilePermissions(path, perms);
    }
    /**
     * params[0] is the path, params[1] is a list of principal names each followed by ';',
     * params[2] is a list of principal hashCodes each followed by ';', params[3] equal to "EXEC"
     * adds read entries for Users and Everyone, and params[4] equal to "FORCE" allows the write in
     * verbose mode.
     */
    private static void setWindowsPermissions(Path path, boolean verbose, String params[]) throws IOException {
        String userAndsids = "";
        String sids = "";
        boolean adjustGroupsWithEXEC = false;
        if (params.length > 1) userAndsids = params[1];
        if (params.length > 2) sids = params[2];
        if (params.length > 3) {
            if (params[3].equals("EXEC")) adjustGroupsWithEXEC = true;
        }
        // Used only to build the Public folder path below.
        String separador = File.separator;
        AclFileAttributeView aclView = Files.getFileAttributeView(path, AclFileAttributeView.class);
        UserPrincipal admin = null,system = null, system2 = null;
        int posAdmin = -1, posSystem = -1;
        UserPrincipal everyone = null, users = null;
        List<AclEntry> acls = aclView.getAcl();
        // The snapshot array is edited in place: removed entries become null and rebuilt
        // Administrators or SYSTEM entries overwrite their slots. Its non-null slots are copied
        // back into acls only after the rights probe passes.
        Object aclsOriginal[] = acls.toArray();
        // Counts the entries the new ACL will hold: each surviving original plus each entry added
        // below.
        int lengthOri = 0;
        boolean updated = false;
        UserPrincipal fileOwner = aclView.getOwner();
        if (fileOwner != null) {
            int hashCodeFileOwner = fileOwner.hashCode();
            String valor = fileOwner.toString();
            System_out_println("\r\nFileOwner-PrincipalName: " + valor + "\r\nhashCode: " + hashCodeFileOwner, verbose);
        }
        // Pairing state: an entry with permissions but no flags is remembered here, so the very
        // next entry can be merged with it.
        boolean possivelModoFiles = false;
        int possivelFileIndex = -1;
        // One pass does four jobs per entry: it logs the entry, merges it with the remembered pair
        // entry, classifies its principal and decides whether to drop it.
        for (int i = 0; i < aclsOriginal.length; i++) {
            AclEntry ace = (AclEntry)aclsOriginal[i];
            lengthOri++;
            String valor = ace.principal().toString();
            int hashCode = ace.principal().hashCode();
            System_out_println("\r\nPrincipalName: " + valor + "\r\nhashCode: " + hashCode, verbose);
            Object objects[] = ace.flags().toArray();
            String valor2 = "";
            for (int h = 0; h < objects.length; h++) {
                valor2 += ((AclEntryFlag)objects[h]).toString() + ", ";
            }
            System_out_println("Flags: " + valor2, verbose);
            objects = ace.permissions().toArray();
            valor2 = "";
            for (int h = 0; h < objects.length; h++) {
                valor2 += ((AclEntryPermission)objects[h]).toString() + ", ";
            }
            System_out_println("Permissions: " + valor2, verbose);
            // Merge step. If the previous entry had permissions but no flags, and this one has the
            // same principal hashCode, flags but no permissions, and the same type, this slot is
            // rebuilt with its own flags and the previous entry's permissions. The rebuilt slot
            // can still be nulled by the removal test below.
            if (possivelModoFiles) {
                AclEntry ace2 = ((AclEntry)aclsOriginal[possivelFileIndex]);
                int hashCode2 = ace2.principal().hashCode();
                if (hashCode == hashCode2) {
                    try {
                        objects = ace.permissions().toArray();
                        if (objects.length<=0) {
                            objects = ace.flags().toArray();
                            if (objects.length>0) {
                                if (ace.type().toString().equals(ace2.type().toString())) {
                                    aclsOriginal[i] = AclEntry.newBuilder(ace).setPermissions(((AclEntry)aclsOriginal[possivelFileIndex]).permissions()).build();
                                    System_out_println("Forced update of principal: " + valor + "\r\nhashCode: " + hashCode, verbose);
                                }
                            }
                        }
                    }
                    catch (Exception e7) {
                        System_out_println("Failed forced delete of principal: " + valor + "\r\nhashCode: " + hashCode, verbose);
                    }
                }
                // Cleared after every check, matched or not, so only directly adjacent entries are
                // ever paired.
                possivelFileIndex = -1;
                possivelModoFiles = false;
            }
            else {
                // An entry only starts a pair when it has no flags and at least one permission.
                try {
                    objects = ace.flags().toArray();
                    if (objects.length<=0) {
                        objects = ace.permissions().toArray();
                        if (objects.length>0) {
                            possivelFileIndex = i;
                            possivelModoFiles = true;
                        }
                    }
                }
                catch (Exception e8) {
                }
            }
            // SYSTEM match: the hashCode plus one of three name endings, or any name ending in
            // "\SYSTEM (Well-known group)" regardless of hashCode.
            if ((hashCode == SYSTEM_GROUP_WELLKNOWN && (
                (valor.endsWith("AUTORIDADE NT\\SISTEMA (User)")) 
                    || (valor.endsWith(" (Well-known group)"))
                    || (valor.endsWith("\\SYSTEM (User)"))))
                || valor.endsWith("\\SYSTEM (Well-known group)")) {
                // The first match is taken, but any later match ending in " (Well-known group)"
                // replaces it. The last such entry therefore decides both the principal and the
                // slot the rebuilt SYSTEM entry goes into.
                if ((system == null)||(valor.endsWith(" (Well-known group)"))) {
                    posSystem = i;
                    system = ace.principal();
                }
            }
            else {
                // Administrators match by hashCode plus " (Alias)", or by any alias name
                // containing "\Administrator" past index 2. Only the first match is kept.
                if ((hashCode==ADMINISTRATOR_GROUP_ALIAS && valor.endsWith(" (Alias)")) 
                || (valor.endsWith(" (Alias)") 
                    && valor.indexOf("\\Administrator")>2)) {
                        if (admin == null) {
                            posAdmin = i;
                            admin = ace.principal();
                        }
                }
                else {
                    // The continue skips the removal test and the system2 check, so these
                    // principals keep their original entries, unchanged and in place.
                    if ((hashCode == TRUSTEDINSTALLER_GROUP_WELLKNOWN && valor.endsWith(" (Well-known group)")) 
                        || (valor.endsWith("\\TrustedInstaller (Well-known group)")) 
                        || (hashCode == IIS_IUSRS_GROUP_ALIAS && valor.endsWith(" (Alias)"))
                        || (hashCode == NETWORK_USER && (valor.endsWith(" (User)")
                            || valor.endsWith(" (Well-known group)")))
                        || ((hashCode == ALL_APPLICATION_PACKAGES || hashCode == ALL_RESTRICTED_APPLICATION_PACKAGES)
                            && valor.endsWith(" (Well-known group)"))) {
                        // these entries are always kept unchanged
                        continue;
                    }
                    else {
                        // Everyone and Users principals are only remembered for the optional read
                        // entries; their existing entries still go through the removal test.
                        if (hashCode == EVERYONE_GROUP_WELLKNOWN && valor.endsWith(" (Well-known group)")) {
                            if (everyone == null) {
                                everyone = ace.principal();
                            }
                        }
                        else {
                            if (hashCode == USER_GROUP_ALIAS && valor.endsWith(" (Alias)")) {
                                if (users == null) {
                                    users = ace.principal();
                                }
                            }
                        }
                    }
                }
            }
            // Fallback SYSTEM principal taken from the hashCode alone. It is used only if neither
            // the cache nor the lookup service yields a validated one.
            if (hashCode == SYSTEM_GROUP_WELLKNOWN) {
                if (system == null) {
                    system2 = ace.principal();
                }
                else {
                    system2 = system;
                }
            }
            // Drop rule. With both lists empty, every entry that reaches this point is dropped.
            // Otherwise an entry survives only if params[1] contains its getName() followed by ';'
            // or params[2] contains its hashCode followed by ';'. For example, with params[1] =
            // "HOST\backup;", an entry whose getName() is "HOST\backup" is kept.
            if (((userAndsids.length()<=0) && (sids.length()<=0))
                || ((userAndsids.indexOf(ace.principal().getName() + ";")<0)
                    && (sids.indexOf(hashCode + ";")<0))) {
                // Clearing the pairing state here stops the next entry from being merged with a
                // dropped one.
                possivelFileIndex = -1;
                possivelModoFiles = false;
                try {
                    aclsOriginal[i] = null;
                    updated = true;
                    lengthOri--;
                }
                catch (Exception e2) {
                }
            }
        }
        // acls is now empty; the file keeps its old ACL until setAcl is called, which can only
        // happen at the end of this method.
        acls.clear();
        // A local match wins over the cache for this call, but the cache is filled only when it
        // was empty.
        if (OWNERADMIN_STATIC!=null) {
            if (admin == null) {
                admin = OWNERADMIN_STATIC;
            }
        }
        else {
            if (admin!=null) {
                OWNERADMIN_STATIC = admin;
            }
        }
        // Last resort for Administrators: the file owner, accepted only if it passes the same
        // hashCode and " (Alias)" test.
        if (admin == null) {
            admin = aclView.getOwner();
            if (admin!=null) {
                if ((admin.hashCode()!=ADMINISTRATOR_GROUP_ALIAS) 
                    || (!admin.toString().endsWith(" (Alias)"))) {
                    admin = null;
                }
            }
        }
        // The Administrators entry gets full rights inherited by files and subdirectories. It
        // takes over the slot of the matched entry, which keeps its place in the order, or else it
        // goes to the front.
        if (admin != null) {
            AclEntry.Builder dirBuilderAdmin = AclEntry.newBuilder();
            dirBuilderAdmin.setType(AclEntryType.ALLOW);
            dirBuilderAdmin.setPrincipal(admin);
            dirBuilderAdmin.setFlags(AclEntryFlag.DIRECTORY_INHERIT, AclEntryFlag.FILE_INHERIT);
            dirBuilderAdmin.setPermissions(AclEntryPermission.READ_DATA,
                AclEntryPermission.WRITE_DATA,
                AclEntryPermission.APPEND_DATA,
                AclEntryPermission.READ_NAMED_ATTRS,
                AclEntryPermission.WRITE_NAMED_ATTRS,
                AclEntryPermission.EXECUTE,
                AclEntryPermission.READ_ATTRIBUTES,
                AclEntryPermission.WRITE_ATTRIBUTES,
                AclEntryPermission.DELETE,
                AclEntryPermission.READ_ACL,
                AclEntryPermission.DELETE_CHILD,
                AclEntryPermission.WRITE_ACL,
                AclEntryPermission.WRITE_OWNER,
                AclEntryPermission.SYNCHRONIZE);
            AclEntry newEntry = dirBuilderAdmin.build();
            if (posAdmin >= 0) {
                aclsOriginal[posAdmin] = newEntry;
            }
            else {
                // acls is still empty here. If both the Administrators and SYSTEM entries are
                // inserted at 0, the SYSTEM entry ends up first and the Administrators entry
                // second, and the snapshot entries are appended after them.
                acls.add(0, newEntry);
            }
            updated = true;
            lengthOri++;
        }
        // One lookup service is kept for the whole call, so the Everyone and Users lookups below
        // reuse it when it was already obtained here.
        UserPrincipalLookupService serv = null;
        if (OWNERSYSTEM_STATIC!=null) {
            if (system == null) {
                system = OWNERSYSTEM_STATIC;;
            }
        }
        else {
            if (system!=null) {
                OWNERSYSTEM_STATIC = system;
            }
        }
        // The lookup service of the path's own file system is tried first, then the default file
        // system's.
        if (system == null) {
            try {
                serv = path.getFileSystem().getUserPrincipalLookupService();
            }
            catch (Exception e7) {
                try {
                    serv = FileSystems.getDefault().getUserPrincipalLookupService();
                }
                catch (Exception e77) {
                    serv = null;
                }
            }
            try {
                if (serv!=null) {
                    try {
                        // A group lookup comes first, then a plain name lookup. If both throw, the
                        // outer catch leaves system null.
                        system = serv.lookupPrincipalByGroupName("SYSTEM");
                    }
                    catch (Exception e5) {
                        system = serv.lookupPrincipalByName("SYSTEM");
                    }
                }
                // A looked-up principal is kept only if it passes the same hashCode and
                // name-ending test as in the loop, and is then cached.
                if (system!=null) {
                    if (system.hashCode()==SYSTEM_GROUP_WELLKNOWN) {
                        String teste = system.toString();
                        if ((teste.length()<=0)
                            || ((!teste.endsWith("AUTORIDADE NT\\SISTEMA (User)")) 
                                && (!teste.endsWith(" (Well-known group)"))
                                && (!teste.endsWith("\\SYSTEM (User)")))) {
                            system = null;
                        }
                    }
                    else {
                        system=null;
                    }
                }
                if (system!=null) {
                    OWNERSYSTEM_STATIC = system;
                }
            }
            catch (Exception e) {
            }
        }
        // Only when every other source fails is the hashCode-only principal from the loop used,
        // and it is also cached.
        if (system == null) {
            if (system2!=null) {
                system = system2;
                OWNERSYSTEM_STATIC = system2;
            }
        }
        // The SYSTEM entry gets the same full, inherited rights as the Administrators entry, and
        // is placed the same way.
        if (system!=null) {
            AclEntry.Builder dirBuilderSystem = AclEntry.newBuilder();
            dirBuilderSystem.setType(AclEntryType.ALLOW);
            dirBuilderSystem.setPrincipal(system);
            dirBuilderSystem.setFlags(AclEntryFlag.DIRECTORY_INHERIT, AclEntryFlag.FILE_INHERIT);
            dirBuilderSystem.setPermissions(AclEntryPermission.READ_DATA,
                AclEntryPermission.WRITE_DATA,
                AclEntryPermission.APPEND_DATA,
                AclEntryPermission.READ_NAMED_ATTRS,
                AclEntryPermission.WRITE_NAMED_ATTRS,
                AclEntryPermission.EXECUTE,
                AclEntryPermission.READ_ATTRIBUTES,
                AclEntryPermission.WRITE_ATTRIBUTES,
                AclEntryPermission.DELETE,
                AclEntryPermission.READ_ACL,
                AclEntryPermission.DELETE_CHILD,
                AclEntryPermission.WRITE_ACL,
                AclEntryPermission.WRITE_OWNER,
                AclEntryPermission.SYNCHRONIZE);
            AclEntry newEntry = dirBuilderSystem.build();
            if (posSystem>=0) {
                aclsOriginal[posSystem] = newEntry;
            }
            else {
                acls.add(0, newEntry);
            }
            updated = true;
            lengthOri++;
        }
        // Both principals are required. Without them nothing is rebuilt or written, and the file
        // keeps its ACL.
        if ((admin!=null)&&(system!=null)) {
            //TESTE DE ACESSO
            boolean canFullAccess = userHasRights(admin,system, verbose);
            if (canFullAccess) {
                // Surviving and rebuilt snapshot entries are appended in their original order,
                // behind anything inserted at the front.
                for (int i = 0; i < aclsOriginal.length; i++) {
                    if (aclsOriginal[i]!=null) acls.add((AclEntry)aclsOriginal[i]);
                }
            }
            else {
                return;
            }
            // Same cache rule as for Administrators: a local match wins, and the cache fills only
            // when empty.
            if (EVERYONE_STATIC!=null) {
                if (everyone == null) {
                    everyone = EVERYONE_STATIC;
                }
            }
            else {
                if (everyone!=null) {
                    EVERYONE_STATIC = everyone;
                }
            }
            if (USERS_STATIC!=null) {
                if (users == null) {
                    users = USERS_STATIC;
                }
            }
            else {
                if (users!=null) {
                    USERS_STATIC = users;
                }
            }
            // Everyone is looked up only when neither the ACL nor the cache supplied it. The
            // lookup service is obtained now if the SYSTEM step did not need one.
            if (everyone == null) {//everyone
                if (serv==null) {
                    try {
                        serv = path.getFileSystem().getUserPrincipalLookupService();
                    }
                    catch (Exception e3) {
                        try {
                            serv = FileSystems.getDefault().getUserPrincipalLookupService();
                        }
                        catch (Exception e4) {
                            serv = null;
                        }
                    }
                }
                try {
                    if (serv!=null) {
                        try {
                            everyone = serv.lookupPrincipalByGroupName("Everyone");
                        }
                        catch (Exception e5) {
                            everyone = serv.lookupPrincipalByName("Everyone");
                        }
                    }
                    if (everyone!=null) {
                        String loge = everyone.toString();
                        System_out_println("\r\nEVERYONE-PrincipalName: " + loge + "\r\nhashCode: " + everyone.hashCode(), verbose);
                    }
                    else {
                        System_out_println("\r\nEVERYONE-PrincipalName: null", verbose);
                    }
                    if (everyone!=null) {
                        // A looked-up principal is kept only with the expected hashCode and a "
                        // (Well-known group)" ending; the log line records both test results.
                        if (everyone.hashCode()!=EVERYONE_GROUP_WELLKNOWN) {
                            System_out_println("EVERYONE-PrincipalName failure: " + (everyone.hashCode()==EVERYONE_GROUP_WELLKNOWN) + ">" + everyone.toString().endsWith(" (Well-known group)"), verbose);
                            everyone = null;
                        }
                        else {
                            if (!everyone.toString().endsWith(" (Well-known group)")) {
                                System_out_println("EVERYONE-PrincipalName failure: " + (everyone.hashCode()==EVERYONE_GROUP_WELLKNOWN) + ">" + everyone.toString().endsWith(" (Well-known group)"), verbose);
                                everyone = null;
                            }
                        }
                    }
                }
                catch (Exception e) {
                    System_out_println("\r\nEVERYONE-PrincipalName failure error: " + e.getMessage(), verbose);
                }
                if (everyone!=null) {
                    if (EVERYONE_STATIC == null) {
                        EVERYONE_STATIC = everyone;
                    }
                }
            }
            // Users is resolved the same way as Everyone, but is checked against USER_GROUP_ALIAS
            // and " (Alias)".
            if (users == null) {//users
                if (serv==null) {
                    try {
                        serv = path.getFileSystem().getUserPrincipalLookupService();
                    }
                    catch (Exception e4) {
                        try {
                            serv = FileSystems.getDefault().getUserPrincipalLookupService();
                        }
                        catch (Exception e44) {
                            serv = null;
                        }
                    }
                }
                try {
                    if (serv!=null) {
                        try {
                            users = serv.lookupPrincipalByGroupName("Users");
                        }
                        catch (Exception e5) {
                            users = serv.lookupPrincipalByName("Users");
                        }
                    }
                    if (users!=null) {
                        String loge = users.toString();
                        int hashCodeLoge = users.hashCode();
                        System_out_println("\r\nUSERS-PrincipalName: " + loge + "\r\nhashCode: " + hashCodeLoge, verbose);
                    }
                    else {
                        System_out_println("\r\nUSERS-PrincipalName: null", verbose);
                    }
                    if (users!=null) {
                        if (users.hashCode()!=USER_GROUP_ALIAS) {
                            System_out_println("USERS-PrincipalName failure: " + (users.hashCode()==USER_GROUP_ALIAS) + ">" + users.toString().endsWith(" (Alias)"), verbose);
                            users = null;
                        }
                        else {
                            if (!users.toString().endsWith(" (Alias)")) {
                                System_out_println("USERS-PrincipalName failure: " + (users.hashCode()==USER_GROUP_ALIAS) + ">" + users.toString().endsWith(" (Alias)"), verbose);
                                users = null;
                            }
                        }
                    }
                }
                catch (Exception e) {
                    System_out_println("\r\nUSERS-PrincipalName failure error: " + e.getMessage(), verbose);
                }
                if (users!=null) {
                    if (USERS_STATIC==null) {
                        USERS_STATIC = users;
                    }
                }
            }
            // As a last resort, principals are read from the ACL of the Public folder's parent.
            // This happens at most once per process, and only when Everyone or Users is still
            // unknown.
            if (!uaProcessed && ((everyone==null)||(users==null))) {
                uaProcessed = true;
                String publicCanonicalPath = "c:\\Users\\Public";
                try {
                    String public1 = System.getenv("PUBLIC");
                    if ((public1!=null)&&(public1.length()>0)) {
                        try {
                            // The parent of %PUBLIC% is used. For example, PUBLIC=C:\Users\Public
                            // gives C:\Users.
                            publicCanonicalPath = new File(public1 + separador + "..").getCanonicalPath();
                        }
                        catch (Exception e) {
                            publicCanonicalPath = public1 + separador + "..";
                            // If canonicalization throws, the raw string is kept, and any "..",
                            // together with its adjacent separator, is replaced by two spaces. For
                            // example, "C:\Users\Public\.." becomes "C:\Users\Public\  ".
                            if ((publicCanonicalPath.lastIndexOf("::")>=0)
                                || (publicCanonicalPath.indexOf("..\\")>=0)
                                || (publicCanonicalPath.indexOf("../")>=0)
                                || (publicCanonicalPath.indexOf("\\..")>=0)
                                || (publicCanonicalPath.indexOf("/..")>=0)) {
                                publicCanonicalPath = replaceS(publicCanonicalPath,"..\\","  \\");
                                publicCanonicalPath = replaceS(publicCanonicalPath,"/..","/  ");
                                publicCanonicalPath = replaceS(publicCanonicalPath,"\\..","\\  ");
                                publicCanonicalPath = replaceS(publicCanonicalPath,"../","  /");
                            }
                        }
                        System_out_println("Public path detected: " + publicCanonicalPath, verbose);
                    }
                }
                catch (Exception e) {
                }
                try {
                    AclFileAttributeView aclViewAux = Files.getFileAttributeView(Paths.get(publicCanonicalPath), AclFileAttributeView.class);
                    ListIterator<AclEntry> iterator = aclViewAux.getAcl().listIterator();
                    while (iterator.hasNext()) {
                        AclEntry entry = iterator.next();
                        String pent = entry.principal().toString();
                        int hash = entry.principal().hashCode();
                        System_out_println("\r\nPrincipalUA: " + pent + "\r\nhashCode: " + hash, verbose);
                        // An entry that matches the Everyone test is never also tested for Users.
                        // Both principals found here are cached unconditionally, since their
                        // caches must be empty to get here.
                        if ((everyone==null)&&(hash==EVERYONE_GROUP_WELLKNOWN)) {
                            if (pent.endsWith(" (Well-known group)")) {
                                everyone = entry.principal();
                                EVERYONE_STATIC = everyone;
                                System_out_println("EVERYONE group found: " + pent, verbose);
                            }
                        }
                        else {
                            if ((users==null)&&(hash==USER_GROUP_ALIAS)) {
                                if (pent.endsWith(" (Alias)")) {
                                    users = entry.principal();
                                    USERS_STATIC = users;
                                    System_out_println("USERS group found: " + pent, verbose);
                                }
                            }
                        }
                    }
                }
                catch (Exception e) {
                    System_out_println("\r\nFailure on UA processing: " + e.getMessage(), verbose);
                }
            }
            // Users gets read-only rights inherited by children, appended at the end, but only
            // when params[3] is "EXEC". Without it, a dropped Users entry is not replaced.
            if ((users!=null) && (adjustGroupsWithEXEC)) {// group with read inheritance
                AclEntry.Builder dirBuilderUser = AclEntry.newBuilder();
                dirBuilderUser.setType(AclEntryType.ALLOW);
                dirBuilderUser.setPrincipal(users);
                dirBuilderUser.setFlags(AclEntryFlag.DIRECTORY_INHERIT, AclEntryFlag.FILE_INHERIT);
                dirBuilderUser.setPermissions(AclEntryPermission.READ_DATA,
                    AclEntryPermission.READ_NAMED_ATTRS,
                    AclEntryPermission.READ_ATTRIBUTES,
                    AclEntryPermission.READ_ACL,
                    AclEntryPermission.SYNCHRONIZE);
                acls.add(dirBuilderUser.build());
                updated = true;
                lengthOri++;
            }
            // Everyone gets the same read-only, inherited entry, under the same "EXEC" condition.
            if ((everyone!=null) && (adjustGroupsWithEXEC)) {// group with read inheritance
                AclEntry.Builder dirBuilderEveryone = AclEntry.newBuilder();
                dirBuilderEveryone.setType(AclEntryType.ALLOW);
                dirBuilderEveryone.setPrincipal(everyone);
                dirBuilderEveryone.setFlags(AclEntryFlag.DIRECTORY_INHERIT, AclEntryFlag.FILE_INHERIT);
                dirBuilderEveryone.setPermissions(AclEntryPermission.READ_DATA,
                    AclEntryPermission.READ_NAMED_ATTRS,
                    AclEntryPermission.READ_ATTRIBUTES,
                    AclEntryPermission.READ_ACL,
                    AclEntryPermission.SYNCHRONIZE);
                acls.add(dirBuilderEveryone.build());
                updated = true;
                lengthOri++;
            }
            // In verbose mode the method is a dry run, and only "FORCE" in params[4] lets it
            // write.
            if (verbose && params.length>4 && params[4].equals("FORCE")) {
                System_out_println("Try to set anyway: " + lengthOri, verbose);
                verbose = false;// lets the ACL be written even in verbose mode
            }
            // In this branch both full-control entries were added, so updated is true and
            // lengthOri is at least 2; whether the ACL is written therefore depends only on
            // verbose.
            if ((!verbose)&&(lengthOri>0)&&(updated)) {
                aclView.setAcl(acls);
            }
        }
        else {
            // This is the only outcome logged when a required principal is missing; nothing is
            // written.
            System_out_println("SYSTEM or Administrators groups not found: admin> " + admin + " system> " + system, verbose);
        }
    }

    /**
     * Checks that an ACL naming both principals can be written and read back. It creates a scratch
     * directory under java.io.tmpdir, replaces its ACL with full-control SYSTEM and Administrators
     * entries, rereads the ACL and then deletes the directory. A failure sets MAIN_ACCESS_FAILURE
     * to 1, which stops mainDirect from touching any path in later calls.
     */
    private static boolean userHasRights(UserPrincipal admin, UserPrincipal system, boolean verbose) {
        // After one success, no later call probes again.
        if (MAIN_ACCESS_FAILURE==2) return true;//user has access for sure
        String TEMPDIR = System.getProperty("java.io.tmpdir");
        if (TEMPDIR==null) TEMPDIR = "";
        // A separator is added only when it is missing. An unset property leaves an empty prefix,
        // so the directory name is resolved against the working directory.
        if ((TEMPDIR.length()>0) && (!TEMPDIR.endsWith(File.separator))) TEMPDIR += File.separator;
        String dirPathString = TEMPDIR + "dummyFolderDelTemp";
        String failureCause;
        File tempFile = new File(dirPathString);
        // A leftover directory from an earlier run is removed first. A non-empty one cannot be
        // removed, so the probe then fails with cause "1".
        if (tempFile.exists()) {
            try {
                tempFile.delete();
            }
            catch (Throwable e2) {
            }
        }
        System_out_println(tempFile.exists() + " temp folder: " + dirPathString, verbose);
        if (!(tempFile.exists())) {
            try {
                if (createHomeDir(dirPathString)) {
                    AclFileAttributeView aclView = Files.getFileAttributeView(Paths.get(dirPathString), AclFileAttributeView.class);
                    List<AclEntry> aclsBefore = aclView.getAcl();
                    Object aclsOriginal[] = aclsBefore.toArray();
                    int lengthBefore = aclsOriginal.length;
                    // The default ACL of the new directory is logged only, for diagnosis.
                    if (lengthBefore>0) {
                        for (int g=0;g<lengthBefore;g++) {
                            AclEntry ace = (AclEntry)aclsOriginal[g];
                            int hashCode = ace.principal().hashCode();
                            String valor = ace.principal().toString();
                            System_out_println("\r\nRIGHTS CHECK BEFORE PrincipalName: " + valor + " hashCode: " + hashCode + " and " + (g+1) + " of " + lengthBefore, verbose);
                        }
                    }
                    // The fetched list is reused as the new ACL: SYSTEM is inserted at index 0 and
                    // Administrators is appended, giving the order SYSTEM then Administrators.
                    aclsBefore.clear();
                    AclEntry.Builder dirBuilderSystem = AclEntry.newBuilder();
                    dirBuilderSystem.setType(AclEntryType.ALLOW);
                    dirBuilderSystem.setPrincipal(system);
                    dirBuilderSystem.setFlags(AclEntryFlag.DIRECTORY_INHERIT, AclEntryFlag.FILE_INHERIT);
                    dirBuilderSystem.setPermissions(AclEntryPermission.READ_DATA,
                        AclEntryPermission.WRITE_DATA,
                        AclEntryPermission.APPEND_DATA,
                        AclEntryPermission.READ_NAMED_ATTRS,
                        AclEntryPermission.WRITE_NAMED_ATTRS,
                        AclEntryPermission.EXECUTE,
                        AclEntryPermission.READ_ATTRIBUTES,
                        AclEntryPermission.WRITE_ATTRIBUTES,
                        AclEntryPermission.DELETE,
                        AclEntryPermission.READ_ACL,
                        AclEntryPermission.DELETE_CHILD,
                        AclEntryPermission.WRITE_ACL,
                        AclEntryPermission.WRITE_OWNER,
                        AclEntryPermission.SYNCHRONIZE);
                    aclsBefore.add(0, dirBuilderSystem.build());
                    AclEntry.Builder dirBuilderAdmin = AclEntry.newBuilder();
                    dirBuilderAdmin.setType(AclEntryType.ALLOW);
                    dirBuilderAdmin.setPrincipal(admin);
                    dirBuilderAdmin.setFlags(AclEntryFlag.DIRECTORY_INHERIT, AclEntryFlag.FILE_INHERIT);
                    dirBuilderAdmin.setPermissions(AclEntryPermission.READ_DATA,
                        AclEntryPermission.WRITE_DATA,
                        AclEntryPermission.APPEND_DATA,
                        AclEntryPermission.READ_NAMED_ATTRS,
                        AclEntryPermission.WRITE_NAMED_ATTRS,
                        AclEntryPermission.EXECUTE,
                        AclEntryPermission.READ_ATTRIBUTES,
                        AclEntryPermission.WRITE_ATTRIBUTES,
                        AclEntryPermission.DELETE,
                        AclEntryPermission.READ_ACL,
                        AclEntryPermission.DELETE_CHILD,
                        AclEntryPermission.WRITE_ACL,
                        AclEntryPermission.WRITE_OWNER,
                        AclEntryPermission.SYNCHRONIZE);
                    aclsBefore.add(dirBuilderAdmin.build());
                    aclView.setAcl(aclsBefore);
                    // The ACL is read again through a fresh view, so the check sees what the file
                    // system actually stored.
                    aclView = Files.getFileAttributeView(Paths.get(dirPathString), AclFileAttributeView.class);
                    List<AclEntry> aclsCheck = aclView.getAcl();
                    aclsOriginal = aclsCheck.toArray();
                    lengthBefore = aclsOriginal.length;
                    if (lengthBefore<=0) {
                        failureCause = "4 length of rights zero";
                    }
                    else {//CHECK
                        int checkRights = 0;
                        for (int g=0;g<lengthBefore;g++) {
                            AclEntry ace = (AclEntry)aclsOriginal[g];
                            int hashCode = ace.principal().hashCode();
                            String valor = ace.principal().toString();
                            // Entries are counted by principal hashCode, and at least 2 matches
                            // are required. For example, if both entries were stored the count is
                            // 2 and the check passes; if only one was kept the count is 1 and the
                            // cause is "5".
                            if ((hashCode==admin.hashCode())||(hashCode==system.hashCode())) checkRights++;
                            System_out_println("\r\nRIGHTS CHECK AFTER PrincipalName: " + valor + " hashCode: " + hashCode + " and " + (g+1) + " of " + lengthBefore, verbose);
                        }
                        if (checkRights<=1) {
                            failureCause = "5 length of succeed: " + checkRights;
                        }
                        else {
                            // The scratch directory must also be deletable before success is
                            // recorded.
                            if (tempFile.exists()) {
                                try {
                                    tempFile.delete();
                                }
                                catch (Throwable e2) {
                                }
                            }
                            if (!(tempFile.exists())) {
                                MAIN_ACCESS_FAILURE = 2;// access confirmed, later calls skip this check
                                return true;
                            }
                            else {
                                failureCause = "6 failed to delete temp folder";
                            }
                        }
                    }
                }
                else {
                    failureCause = "2 createHomedir failed";
                }
            }
            catch (Exception e) {
                failureCause = "3 " + e.getMessage();
            }
        }
        else {
            failureCause = "1 Dir still exists and undeletable";
        }
        MAIN_ACCESS_FAILURE = 1;//failed in this folder, this way we stop future checks for user rights.
        // Cleanup runs on every failure path, and its result is ignored.
        if (tempFile.exists()) {
            try {
                tempFile.delete();
            }
            catch (Throwable e2) {
            }
        }
        System_out_println("Failed with user rights: " + failureCause, verbose);
        return false;
    }
    /**
     * Appending and then stripping a separator means "X" and "X/" both become File("X"). A regular
     * file at that path is deleted so that a directory can be made there. The method returns true
     * whenever something exists at the path after these steps, and false on a blank name or any
     * throwable.
     */
    private static boolean createHomeDir(String homedir) {
        if ((homedir==null) || (homedir.trim().length()==0)) return false;
        if(!homedir.endsWith(File.separator)) homedir=homedir+File.separator;
        File dirHome;
        try {
            dirHome = new File(homedir.substring(0,homedir.length()-1));
            if (dirHome.exists() && !dirHome.isDirectory()) {
                try {
                    dirHome.delete();
                }
                catch (Throwable e) {
                }
            }
            if (!dirHome.exists()) {
                try {
                    dirHome.mkdirs();
                }
                catch (Throwable e) {
                    return false;
                }
            }
            if (!dirHome.exists()) return false;
        }
        catch (Throwable e) {
            return false;
        }
        return true;
    }
    /**
     * Dispatches on whichSystem; with 0, neither branch runs and the path is left untouched.
     */
    private static void setPermissions(String pathStr, boolean verbose, String params[]) throws IOException {
        Path path = Paths.get(pathStr);
        if (path == null) return;
        if (whichSystem == 1) {
            setWindowsPermissions(path, verbose, params);
        }
        else {
            if (whichSystem == 2) {
                setUnixPermissions(path);
            }
        }
    }
    /**
     * Returns {Integer status, String log}. After a failed probe (status 1) no path is touched and
     * the log is empty. An exception while setting gives status 1 with its message in the log.
     */
    public static Object mainDirect(String params[]) {// returns { access status, collected log }
        // Slot 0 holds the status and slot 1 holds the log.
        Object vectorResponse[] = new Object[2];
        // Only a probe failure from an earlier call gets here. The call in which the probe fails
        // still takes the other branch and returns its log.
        if (MAIN_ACCESS_FAILURE == 1) {
            vectorResponse[0] = MAIN_ACCESS_FAILURE;
            vectorResponse[1] = "";
        }
        else {
            boolean failed = false;
            if (params.length > 0) {
                try {
                    // verbose is false, so the ACL branch writes the new ACL without needing
                    // "FORCE".
                    setPermissions(params[0],false, params);
                }
                catch (Exception e) {
                    failed = true;
                    System_out_println("Failed to set rights: " + e, false);
                }
            }
            // An exception gives 1. Otherwise the status is MAIN_ACCESS_FAILURE: 0 on the POSIX
            // branch or when no probe ran, 1 if this call's probe failed, and 2 after a successful
            // probe.
            vectorResponse[0] = failed ? 1 : MAIN_ACCESS_FAILURE;
            vectorResponse[1] = lastFinalString;
            // Emptying the buffer means each call returns only the lines logged since the previous
            // mainDirect call.
            lastFinalString = "";
        }
        return vectorResponse;
    }
    /**
     * Command-line entry point with verbose on. The ACL branch therefore only logs what it would
     * do unless args[4] is "FORCE", and errors are printed to standard output.
     */
    public static void main(String args[]) {
        if (args.length>0) {
            try {
                setPermissions(args[0], true, args);
            }
            catch (Exception e) {
                e.printStackTrace(System.out);
            }
        }
    }
    /**
     * Returns a fresh non-null Object only for an existing non-directory that Files.isExecutable
     * accepts. A null or empty argument, a missing path, a directory or any exception gives null.
     */
    public static Object isExecutable(String param[]) {
        if ((param == null)||(param.length<=0)||(param[0].length()<=0)) return null;
        try {
            Path path = Paths.get(param[0]);
            File file = path.toFile();
            if ((!file.exists())||(file.isDirectory())) {
                return null;
            }
            if (Files.isExecutable(path)) {
                return new Object();
            }
        }
        catch (Exception e2) {
        }
        return null;
    }
    /**
     * allValues[0] is read-only, allValues[1] is hidden and allValues[2] is archive. When
     * read-only is being set, it is applied after hidden and archive; when it is being cleared, it
     * is applied before them.
     */
    public static void setReadHidden(File file, boolean allValues[]) throws IOException {
        DosFileAttributeView attributeView = Files.getFileAttributeView(file.toPath(), DosFileAttributeView.class);
        if (allValues[0]) {
            attributeView.setHidden(allValues[1]);
            attributeView.setArchive(allValues[2]);
            attributeView.setReadOnly(allValues[0]);
        }
        else {
            attributeView.setReadOnly(allValues[0]);
            attributeView.setHidden(allValues[1]);
            attributeView.setArchive(allValues[2]);
        }
    }
    /**
     * All three DOS attributes are cleared before the delete, and the delete's boolean result is
     * ignored. An IOException from the attribute view propagates before any deletion is attempted.
     */
    public static void delReadHidden(File file) throws IOException {
        DosFileAttributeView attributeView = Files.getFileAttributeView(file.toPath(), DosFileAttributeView.class);
        attributeView.setReadOnly(false);
        attributeView.setHidden(false);
        attributeView.setArchive(false);
        file.delete();
    }
    /**
     * Replaces every non-overlapping occurrence from left to right. A null or empty str is
     * returned as is, and an empty pattern returns str unchanged instead of looping forever. For
     * example, ("a..\b", "..\", "  \") gives "a  \b".
     */
    public static String replaceS(String str, String pattern, String replace) {
        int s = 0;
        int e = 0;
        if ((str!=null) && (str.length()>0) && (pattern.length()>0)) {
            while ((e = str.indexOf(pattern, s)) != -1) {
                str = str.substring(0, e) + replace + str.substring(e + pattern.length());
                // The search resumes after the inserted text, so a replacement that contains the
                // pattern is not scanned again.
                s = e + replace.length();
            }
        }
        return str;
    }
}

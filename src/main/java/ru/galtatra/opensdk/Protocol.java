/*
 * Keeps a fixed table of target apps and reports which of them are installed. Each entry holds a
 * label, a package name, an intent action, a URI and a set of supported operation codes.
 * getAvailableProtocols asks PackageManager for the installed packages and keeps the table entries
 * whose package name matches, in table order. Instances are created only in the static block, so
 * that table is the complete set of possible targets. Package-private getters give other classes
 * in this package the action and URI.
 */
package ru.galtatra.opensdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Protocol implements IProtocol {
    private static final List<Protocol> PROTOCOLS;
    /**
     * One array shared by every entry. Each constructor copies it into its own HashSet, so
     * changing the array after class load would not reach the sets. It contains the codes 1, 4, 60
     * and 61 that requests in this package return from getType; 71 and 99 are not in it.
     */
    private static final int[] DEFAULT_OPERATIONS = {1, 2, 3, 4, 5, 6, 60, 61, 62, 73, 15, 16};

    static {
        // An anonymous ArrayList subclass is filled in its initializer and then wrapped as
        // unmodifiable, so the table cannot change after class load.
        PROTOCOLS = Collections.unmodifiableList(new ArrayList<Protocol>() {{
            // Eight of the ten entries share the same action and URI and differ only in package
            // name, so for them the package is what tells the targets apart.
            add(new Protocol("PSP", "ru.galtatra.basefinancialapp", "ru.galtatra.basefinancialapp.payment.entry", Uri.parse("ru_galtatra://ru.galtatra.basefinancialapp.payment.entry"), DEFAULT_OPERATIONS));
            add(new Protocol("CFT", "ru.galtatra.basefinancialapp.cft", "ru.galtatra.basefinancialapp.payment.entry", Uri.parse("ru_galtatra://ru.galtatra.basefinancialapp.payment.entry"), DEFAULT_OPERATIONS));
            add(new Protocol("GOLOMT", "ru.galtatra.basefinancialapp.golomt", "ru.galtatra.basefinancialapp.payment.entry", Uri.parse("ru_galtatra://ru.galtatra.basefinancialapp.payment.entry"), DEFAULT_OPERATIONS));
            add(new Protocol("HYPERCOM", "ru.galtatra.basefinancialapp.hypercom", "ru.galtatra.basefinancialapp.payment.entry", Uri.parse("ru_galtatra://ru.galtatra.basefinancialapp.payment.entry"), DEFAULT_OPERATIONS));
            add(new Protocol("OPENWAY", "ru.galtatra.basefinancialapp.ow", "ru.galtatra.basefinancialapp.payment.entry", Uri.parse("ru_galtatra://ru.galtatra.basefinancialapp.payment.entry"), DEFAULT_OPERATIONS));
            add(new Protocol("SMARTVISTA", "ru.galtatra.basefinancialapp.smartvista", "ru.galtatra.basefinancialapp.payment.entry", Uri.parse("ru_galtatra://ru.galtatra.basefinancialapp.payment.entry"), DEFAULT_OPERATIONS));
            add(new Protocol("TIETO", "ru.galtatra.basefinancialapp.tieto", "ru.galtatra.basefinancialapp.payment.entry", Uri.parse("ru_galtatra://ru.galtatra.basefinancialapp.payment.entry"), DEFAULT_OPERATIONS));
            add(new Protocol("SOFTPOS", "ru.galtatra.softposapp", "ru.galtatra.softposapp.payment.entry", Uri.parse("ru_galtatra://ru.galtatra.softposapp.payment.entry"), DEFAULT_OPERATIONS));
            add(new Protocol("COMPASS", "ru.galtatra.basefinancialapp.tptp", "ru.galtatra.basefinancialapp.payment.entry", Uri.parse("ru_galtatra://ru.galtatra.basefinancialapp.payment.entry"), DEFAULT_OPERATIONS));
            add(new Protocol("SMRPOS_COMPASS", "ru.galtatra.smrpos.tptp", "ru.galtatra.smrpos.payment.entry", Uri.parse("ru_galtatra://ru.galtatra.smrpos.payment.entry"), DEFAULT_OPERATIONS));
        }});
    }

    private final String name;
    private final String packageName;
    private final String action;
    private final Uri uri;
    private final HashSet<Integer> commandTypes;

    /**
     * Copies into a new List<IProtocol> because a List<Protocol> cannot be assigned to that type.
     * The caller gets a fresh list it can change freely.
     */
    public static List<IProtocol> getAvailableProtocols(Context ctx) {
        return new ArrayList<IProtocol>(getAvailableProtocols0(ctx));
    }

    static List<Protocol> getAvailableProtocols0(Context ctx) {
        final ArrayList<Protocol> protocols = new ArrayList<>();
        final PackageManager manager = ctx.getPackageManager();
        // Flag 0 asks for no extra package details, since only package names are compared. On
        // newer Android versions, the manifest's package visibility rules limit this list.
        final List<PackageInfo> packageInfoList = manager.getInstalledPackages(0);
        // The outer loop over the table keeps results in table order. An entry is added once for
        // each installed package carrying its name, so at most once.
        for (final Protocol protocol : PROTOCOLS) {
            for (PackageInfo packageInfo : packageInfoList) {
                if (packageInfo.packageName.equals(protocol.packageName))
                    protocols.add(protocol);
            }
        }
        return protocols;
    }

    private Protocol(String name, String packageName, String action, Uri uri, int[] operations) {
        this.name = name;
        this.packageName = packageName;
        this.action = action;
        this.uri = uri;
        // The HashSet collapses any duplicate codes and allows quick membership checks for
        // getSupportedOperations.
        this.commandTypes = new HashSet<>();
        for (int operation : operations) {
            this.commandTypes.add(operation);
        }
    }

    String getAction() {
        return action;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getPackageName() {
        return packageName;
    }

    Uri getURI() {
        return uri;
    }

    @Override
    public Set<Integer> getSupportedOperations() {
        // Returns the internal set itself, not a copy.
        return commandTypes;
    }
}

/*
 * Makes Robolectric's package manager report an installed WeChat that the WeChat SDK accepts, and
 * reads back the intents the app sends to WeChat. install builds a PackageInfo whose signature is
 * pulled out of the SDK's own class bytes. Its metadata declares the pay-capable SDK level and the
 * pay entry class, and the package is then registered with the shadow package manager. lastRequest
 * drains the application's queue of started activities until it finds an intent aimed at the
 * WeChat package. install must run before the app asks the SDK about WeChat.
 */
package com.privivia.channel.wxapi;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The WeChat app on the test device (Robolectric's package manager), as the WeChat SDK looks for it. */
public final class WeChatApp {

    public static final String PACKAGE = "com.tencent.mm";

    private WeChatApp() {
    }

    /** Installs WeChat, signed as the SDK checks it, of a version that pays. */
    public static void install() throws IOException {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        // Uses the certificate found inside the SDK itself, so the SDK's signature comparison
        // finds a match.
        info.signatures = new Signature[]{new Signature(sdkKnownSignature())};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        info.applicationInfo.metaData = new Bundle();
        // The SDK reads the installed WeChat's supported level from this key;
        // Build.PAY_SUPPORTED_SDK_INT makes this WeChat count as able to pay.
        info.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", Build.PAY_SUPPORTED_SDK_INT);
        info.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME",
                "com.tencent.mm.plugin.wallet_index.ui.OrderHandlerUI");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** The request the app sent to WeChat last (WeChat is not here to answer it), or null. */
    public static Intent lastRequest() {
        Intent intent;
        // getNextStartedActivity removes each intent it returns. Intents for other packages are
        // therefore dropped on the way, and a second call gives a later WeChat request or null.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && PACKAGE.equals(intent.getComponent().getPackageName())) {
                return intent;
            }
        }
        return null;
    }

    /** The WeChat signing certificate the SDK compares installed WeChat apps with (read from the SDK). */
    private static String sdkKnownSignature() throws IOException {
        // Reads the SDK's compiled WXApiImplComm class as raw bytes; the relative name is resolved
        // against WXAPIFactory's package.
        try (InputStream in = WXAPIFactory.class.getResourceAsStream("WXApiImplComm.class")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            // ISO-8859-1 turns every byte into exactly one char, so hex text stored in the class
            // file comes through unchanged. The match starts at the fixed prefix and runs as far
            // as lowercase hex digits continue.
            Matcher m = Pattern.compile("308202eb[0-9a-f]+").matcher(new String(out.toByteArray(), StandardCharsets.ISO_8859_1));
            // Throws, so install never registers a WeChat without a signature.
            if (!m.find()) {
                throw new IOException("no signature in the SDK");
            }
            return m.group();
        }
    }
}

#!/bin/sh
# Compiles src/main/AndroidManifest.xml and src/main/res with Debian's aapt into
# target/resources.ap_, the resources Robolectric loads, with the ids that R.java holds.
set -e
out=target/aapt
mkdir -p "$out"
# Debian's framework-res predates the specialUse service type, so aapt gets the manifest without
# that attribute; Robolectric reads src/main/AndroidManifest.xml itself.
sed 's/ android:foregroundServiceType="specialUse"//' src/main/AndroidManifest.xml > "$out/AndroidManifest.xml"
aapt package -f -M "$out/AndroidManifest.xml" -S src/main/res \
    -I /usr/share/android-framework-res/framework-res.apk -F "$out/aapt.ap_"
python3 tools/resource_ids.py "$out/aapt.ap_" target/resources.ap_
# Robolectric's androidx.test:monitor comes as an AAR; its classes.jar goes on the tests' class path.
python3 -c 'import zipfile, sys; zipfile.ZipFile(sys.argv[1]).extract("classes.jar", sys.argv[2])' \
    target/androidx-test-monitor/monitor.aar target/androidx-test-monitor

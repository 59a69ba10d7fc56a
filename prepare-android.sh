#!/bin/bash
# Called by Maven in generate-sources. Maven cannot unpack AARs, so this puts the classes of the
# AARs it copied into target/aar (main) and target/test-aar (tests only) on the class paths, makes
# R and the resource apk with Debian's aapt, tells Robolectric where they are, and makes the key
# store that the enrolment stand-in in stubs/ serves with and the tests trust.
set -e
cd target
mkdir -p classes test-classes/com/android/tools generated-sources/r
for a in aar/*.aar test-aar/*.aar; do
  rm -rf "${a%.aar}"
  unzip -qo "$a" -d "${a%.aar}"
done
for d in aar/*/; do unzip -qo "$d/classes.jar" -d classes; done
for d in test-aar/*/; do unzip -qo "$d/classes.jar" -d test-classes; done

aapt package -f -m --auto-add-overlay --extra-packages android.support.v7.appcompat \
  -M ../src/main/AndroidManifest.xml -S ../src/main/res -S aar/appcompat-v7/res \
  -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F resources.ap_

cat > test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$(cd .. && pwd)/src/main/AndroidManifest.xml
android_resource_apk=$(pwd)/resources.ap_
android_custom_package=com.zalbelor.remoteswitch
END

[ -f portal.p12 ] || keytool -genkeypair -alias portal -keyalg RSA -dname CN=portal.example \
  -ext san=dns:portal.example -validity 3650 -storetype PKCS12 -keystore portal.p12 \
  -storepass remoteswitch -keypass remoteswitch

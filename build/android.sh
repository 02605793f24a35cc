#!/usr/bin/env bash
# Lays out what Maven can't, under target/: Capacitor's Android runtime from npm (version $1), the
# androidx AARs that Maven copied unpacked into the class folders, and aapt's R classes and the
# resource apk that Robolectric loads (src/test/resources/com/android/tools/test_config.properties).
set -euo pipefail
t=target
rm -rf $t/capacitor $t/aar $t/android $t/generated-sources/r
mkdir -p $t/capacitor $t/aar $t/android/assets $t/generated-sources/r $t/classes $t/test-classes
(cd $t && npm pack --silent "@capacitor/android@$1" >/dev/null)
tar xzf "$t/capacitor-android-$1.tgz" -C $t/capacitor --strip-components=1
cap=$t/capacitor/capacitor/src/main
unpack() { unzip -qo "$1" -x 'META-INF/versions/*' '*module-info.class' -d "$2"; }
res=(-S src/main/res -S $cap/res)
pkgs=com.getcapacitor.android
for aar in $t/deps/*.aar $t/deps/test/*.aar; do
  d=$t/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  case $aar in */test/*) unpack "$d/classes.jar" $t/test-classes; continue;; esac
  unpack "$d/classes.jar" $t/classes
  [ -d "$d/res" ] || continue
  # Two things this aapt can't read: aapt2's <id/> shorthand and android:lStar (newer than its API).
  find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
  res+=(-S "$d/res")
  pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
done
for jar in $t/deps/*.jar; do unpack "$jar" $t/classes; done
cp -r $cap/assets/. src/main/assets/. $t/android/assets/
# The framework this aapt links against predates remoteMessaging; Robolectric reads the manifest as it is.
sed 's/ android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > $t/android/AndroidManifest.xml
aapt package -f -m --auto-add-overlay --no-version-vectors -M $t/android/AndroidManifest.xml "${res[@]}" \
  -A $t/android/assets -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$pkgs" \
  -J $t/generated-sources/r -F $t/android/resources.ap_
# core's code reads the dropped attribute's index: it is lStar's.
find $t/generated-sources/r -name R.java -exec sed -i -E \
  's/(int ColorStateListItem_)lStar=([0-9]+);/&\n        \1android_lStar=\2;/' {} +

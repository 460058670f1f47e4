#!/usr/bin/env bash
# Maven's generate-sources step (pom.xml): unpacks the AARs that dependency:copy-dependencies left in
# target/aar, links src/main/res with them through Debian's aapt 1, writes the libraries' R classes
# and the config Robolectric reads, and makes the certificate of the backend replacement (stubs/).
set -euo pipefail
cd "$(dirname "$0")"
t=target
rm -rf $t/aar-res $t/generated-sources/r
mkdir -p $t/aar-res $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res=() packages=()
for aar in $t/aar/*.aar; do
  d=$t/aar-res/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -q -o "$d/classes.jar" -d $t/classes; fi
  if [ -d "$d/res" ]; then
    # aapt 1 reads no <id name="x"/> shorthand
    find "$d/res" -name '*.xml' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F $t/resources.ap_
# the app's own R.java is the committed one
rm $t/generated-sources/r/mn/ubtz/eticket/R.java
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=mn.ubtz.eticket\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.ap_" > $t/test-classes/com/android/tools/test_config.properties
if [ ! -f $t/stub.p12 ]; then
  keytool -genkeypair -keystore $t/stub.p12 -storetype PKCS12 -storepass changeit -alias stub -keyalg RSA \
    -dname CN=localhost -ext san=dns:localhost,ip:127.0.0.1 -validity 3650 >/dev/null 2>&1
fi

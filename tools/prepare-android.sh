#!/bin/bash
# Run by exec-maven-plugin (generate-sources) from the project root, after maven-dependency-plugin
# copied the AARs to target/aars/{main,test}. Unpacks their classes into target/classes (test-only
# ones into target/test-classes), merges their res folders, runs aapt for R.java and the resource
# APK, and writes Robolectric's test_config.properties.
set -euo pipefail
T=$PWD/target
rm -rf "$T/aar" "$T/aar-res" "$T/generated-sources/r" "$T/generated-assets"
mkdir -p "$T/aar" "$T/aar-res" "$T/generated-sources/r" "$T/generated-assets" "$T/classes" "$T/test-classes"

# unpack <aar> <classes dir>: keep android/support/** from com.android.support, androidx/** from androidx
unpack() {
  local d=$T/aar/$(basename "$1" .aar) skip=('META-INF/MANIFEST.MF')
  unzip -q -o "$1" -d "$d"
  case $(basename "$1") in
    androidx.*) skip+=('android/support/*') ;;
    com.android.support.*) skip+=('androidx/*') ;;
  esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -o "$j" -d "$2" -x "${skip[@]}" 2> >(grep -v 'not matched' >&2) || [ $? = 11 ]; fi
  done
  return 0
}

RES=() PKGS=()
for a in "$T"/aars/main/*.aar; do
  unpack "$a" "$T/classes"
  d=$T/aar/$(basename "$a" .aar)
  PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    cp -r "$d/res" "$T/aar-res/$(basename "$d")"
    RES+=("$T/aar-res/$(basename "$d")")
  fi
done
for a in "$T"/aars/test/*.aar; do
  [ -f "$T/aars/main/$(basename "$a")" ] || unpack "$a" "$T/test-classes"
done

java tools/DedupAttrs.java src/main/res "${RES[@]}"

# the relay script's stand-in ships as the asset teleport.js
cp stubs/teleport.js "$T/generated-assets/"
ARGS=()
for r in src/main/res "${RES[@]}"; do ARGS+=(-S "$r"); done
ARGS+=(-A src/main/assets -A "$T/generated-assets")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${ARGS[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")" -J "$T/generated-sources/r" -F "$T/resources.ap_"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOP
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.dorsaren.demo
EOP

# Tests and the demo start map the code's fixed host names to this machine (-Djdk.net.hosts.file)
# and trust a self-signed certificate for them, since HttpClients sends every request over https.
HOSTS="localhost cdn.vendor.example stats.vendor.example stream.demo-provider.example edge3.tv-provider.example cdn10.tv-provider.example origin.test"
mkdir -p "$T/tls"
echo "127.0.0.1 $HOSTS" > "$T/tls/hosts"
if [ ! -f "$T/tls/trust.p12" ]; then
  keytool -genkeypair -alias origin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
    -ext "SAN=$(printf 'dns:%s,' $HOSTS)ip:127.0.0.1" -storetype PKCS12 \
    -keystore "$T/tls/origin.p12" -storepass changeit -keypass changeit
  keytool -exportcert -alias origin -keystore "$T/tls/origin.p12" -storepass changeit -file "$T/tls/origin.crt"
  keytool -importcert -noprompt -alias origin -file "$T/tls/origin.crt" -storetype PKCS12 \
    -keystore "$T/tls/trust.p12" -storepass changeit
fi

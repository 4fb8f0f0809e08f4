#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars (their classes onto the class paths), links the
# app's resources with theirs through Debian's aapt (R.java for every package and a resource apk),
# and writes the file through which Robolectric finds the manifest and the resources.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
t=${1:-$base/target}
fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$t/aar" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"

unpack() { # aar file, class output
  local name dir
  name=$(basename "$1" .aar); dir=$t/aar/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -qo "$1" -d "$dir"
    if [ -d "$dir/res" ]; then
      # aapt1 reads API 29 resources: no v31+ folders, no lStar, ids as items.
      find "$dir/res" -maxdepth 1 -type d -regex '.*-v\(3[1-9]\|[4-9][0-9]\)$' -exec rm -rf {} +
      find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -e '/android:lStar/d' \
        -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
    fi
  fi
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$2" -x 'META-INF/*'
    # Kotlin finds a library's top-level functions (OneTimeWorkRequestBuilder ...) through its .kotlin_module.
    [ -f "$jar" ] && { unzip -qo "$jar" 'META-INF/*.kotlin_module' -d "$2" 2>/dev/null || true; }
  done
  return 0
}

res_args=(); pkgs=()
for aar in "$t"/aars/main/*.aar; do
  unpack "$aar" "$t/classes"
done
for aar in "$t"/aars/test/*.aar; do
  [ -f "$t/aars/main/$(basename "$aar")" ] || unpack "$aar" "$t/test-classes"
done
for dir in "$t"/aar/*/; do
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && pkgs+=("$pkg")
done

aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" -I "$fw" \
  -J "$t/generated-sources/r" -F "$t/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.pelmedor.health
PROPS

# The stand-in server's certificate, the trust store that accepts it, and the hosts file that
# points the app's server names at this machine (see stubs/server).
s=$t/standin
hosts="water-sync.example api.nutri.example updates.example servidor.example sync.example"
if [ "$(cat "$s/hosts.list" 2>/dev/null)" != "$hosts" ]; then
  rm -rf "$s" && mkdir -p "$s"
  san=$(for h in $hosts; do printf 'dns:%s,' "$h"; done)
  keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=standin \
    -ext "SAN=${san%,}" -keystore "$s/standin.p12" -storetype PKCS12 -storepass standin -keypass standin
  keytool -exportcert -alias standin -keystore "$s/standin.p12" -storepass standin -file "$s/standin.crt"
  keytool -importcert -noprompt -alias standin -file "$s/standin.crt" -keystore "$s/trust.p12" \
    -storetype PKCS12 -storepass standin
fi
echo "$hosts" > "$s/hosts.list"
# One loopback address per build directory, so that two test runs can go at once.
address=127.0.$(( $(printf '%s' "$t" | cksum | cut -d' ' -f1) % 250 + 1 )).1
printf '127.0.0.1 localhost\n%s %s\n' "$address" "$hosts" > "$s/hosts"

#!/usr/bin/env bash
# Build step (generate-sources): unpacks the AARs that Maven copied to target/aars, puts their classes where the
# compilers and Surefire see them (target/classes), runs Debian's aapt for R and the resource package, and writes
# Robolectric's test_config.properties. Also makes the test JVM's settings for the Steam stand-in server: a hosts
# file and a key and trust store (stubs/java/jp/valdefen/stubs/SteamOpenIdServer.java).
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
aars=$target/aars
classes=$target/classes
rdir=$target/generated-sources/r
mkdir -p "$classes" "$rdir"
framework=/usr/share/android-framework-res/framework-res.apk

res_args=()
packages=(jp.valdefen.siwa)
for aar in "$aars"/*.aar; do
    dir=${aar%.aar}
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$classes" -x 'META-INF/*'; fi
        done
        # Debian's aapt does not take <id name=.../>.
        if [ -d "$dir/res" ]; then
            grep -rl '<id name=' "$dir/res" | xargs -r sed -i 's/<id name=/<item type="id" name=/g' || true
        fi
    fi
    if [ -d "$dir/res" ]; then res_args+=(-S "$dir/res"); fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
    -I "$framework" -F "$target/resources.ap_" -J "$rdir" --extra-packages "$(IFS=:; echo "${packages[*]}")"

mkdir -p "$classes/com/android/tools"
cat > "$classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=jp.valdefen.mask
PROPS

printf '127.0.0.1 steamcommunity.com\n127.0.0.1 localhost\n' > "$target/hosts"
if [ ! -f "$target/stand-in-trust.p12" ]; then
    keytool -genkeypair -alias steam -keyalg RSA -keysize 2048 -validity 30 -dname CN=steamcommunity.com \
        -ext SAN=dns:steamcommunity.com -keystore "$target/stand-in-key.p12" -storetype PKCS12 -storepass stand-in
    keytool -exportcert -alias steam -keystore "$target/stand-in-key.p12" -storepass stand-in -file "$target/stand-in.cer"
    keytool -importcert -noprompt -alias steam -file "$target/stand-in.cer" -keystore "$target/stand-in-trust.p12" \
        -storetype PKCS12 -storepass stand-in
fi

#!/bin/sh
# Build step before javac (called by pom.xml): puts the AARs' classes on the class path,
# encrypts the settings asset and has Debian's aapt make R and the resource APK for Robolectric.
# $1 = target dir, $2 = framework-res.apk, $3 = extra R packages (a:b:c)
set -e
cd "$(dirname "$0")/.."
t="$1"
res_args=""
for aar in "$t"/aar-files/*.aar "$t"/aar-test-files/*.aar; do
  [ -f "$aar" ] || continue
  name=$(basename "$aar" .aar)
  dir="$t/aar/$name"
  rm -rf "$dir"; mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  case "$aar" in
    */aar-test-files/*) unzip -q -o "$dir/classes.jar" -d "$t/test-classes" -x 'META-INF/*' ;;
    *) unzip -q -o "$dir/classes.jar" -d "$t/classes" -x 'META-INF/*'
       if [ -d "$dir/res" ]; then
         # aapt 1 reads ids as <item type="id">, not as aapt 2's <id> tags
         # and knows no android:lStar (API 31): a local attr keeps its R.styleable name
         find "$dir/res" -path '*/values*/*.xml' -exec sed -i -e 's/<id name=\("[^"]*"\)/<item type="id" name=\1/g' \
           -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/' {} +
         res_args="$res_args -S $dir/res"
       fi ;;
  esac
done

# The settings asset: plain JSON in src/main/settings, encrypted (AES/CBC/PKCS7) with the hex
# key and IV that the Base64 JSON in assets/data/data2.dat holds, as CryptoHelper reads it.
rm -rf "$t/assets"; mkdir -p "$t/assets"; cp -r src/main/assets/. "$t/assets/"
json=$(base64 -d src/main/assets/data/data2.dat)
key=$(printf '%s' "$json" | sed 's/.*"key":"\([0-9a-f]*\)".*/\1/')
iv=$(printf '%s' "$json" | sed 's/.*"iv":"\([0-9a-f]*\)".*/\1/')
openssl enc -aes-256-cbc -K "$key" -iv "$iv" -in src/main/settings/data.json -out "$t/assets/data/data.dat"

mkdir -p "$t/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -S src/main/res $res_args -A "$t/assets" -I "$2" -J "$t/generated-sources/r" \
  -F "$t/resources.ap_" --extra-packages "$3"

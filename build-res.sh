#!/usr/bin/env bash
# Called by Maven (generate-sources) with the android-all jar as $1. Unpacks the AARs that
# maven-dependency-plugin listed, puts their classes on the class path (target/classes or
# target/test-classes), links app + library res/ with Debian's aapt, generates an R class per library
# package, checks the hand-written app R against aapt's ids and writes Robolectric's test config.
set -euo pipefail
cd "$(dirname "$0")"
ANDROID_ALL=$1
T=$PWD/target A=$PWD/target/aar FW=/usr/share/android-framework-res/framework-res.apk
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)
rm -rf "$A/x" "$A/fwx" "$T/generated-sources/r" "$T/assets"
mkdir -p "$A/x" "$A/fwx/res/values" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/assets"

# 1. Framework attrs newer than Debian's framework-res (API 29), e.g. android:lStar used by androidx.core:
#    a tiny extra "android" package (id 0x01) with their real ids taken from android-all, given as 2nd -I.
fwmax=$(aapt dump resources "$FW" | grep -oE 'spec resource 0x0101[0-9a-f]{4} android:attr/' | awk '{print $3}' | sort | tail -1)
{ echo '<resources>'
  javap -cp "$ANDROID_ALL" -constants 'android.R$attr' | awk -v max=$((fwmax)) '$4=="int" { v=$7; sub(";","",v);
    if (v+0 > max) printf "<attr name=\"%s\"/><public type=\"attr\" name=\"%s\" id=\"0x%08x\"/>\n", $5, $5, v }'
  echo '</resources>'; } > "$A/fwx/res/values/attrs.xml"
echo '<manifest package="android"/>' > "$A/fwx/AndroidManifest.xml"
aapt package -f -x -M "$A/fwx/AndroidManifest.xml" -S "$A/fwx/res" -F "$A/fwx/android-extra.apk"

# 2. AARs: classes.jar + libs/*.jar unzipped onto the class path; res/, assets/, packages collected.
tr ':' '\n' < "$A/main.txt" > "$A/main.lst"
res=() pkgs=() i=0
for aar in $(tr ':' '\n' < "$A/all.txt"); do
  i=$((i+1)); d=$A/x/$i-$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  if grep -qxF "$aar" "$A/main.lst"; then out=$T/classes; else out=$T/test-classes; fi
  for j in "$d"/classes.jar "$d"/libs/*.jar; do if [ -f "$j" ]; then unzip -qo "$j" -d "$out"; fi; done
  if [ -d "$d/res" ]; then
    # aapt2-only syntax: <id name="x"/> -> <item type="id" name="x"/>
    find "$d/res" -path '*/values*/*.xml' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
    res+=(-S "$d/res")
  fi
  if [ -d "$d/assets" ]; then cp -r "$d/assets/." "$T/assets/"; fi
  # an R class only for libraries whose code uses one (non-empty R.txt)
  if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
done
rm -f "$T"/classes/META-INF/MANIFEST.MF "$T"/test-classes/META-INF/MANIFEST.MF

cp -r src/main/assets/. "$T/assets/"    # the app's own assets (bundled logos)

# 3. One resource table for app + libraries (the first -S wins), R.java per library package.
aapt package -f --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A "$T/assets" \
  -I "$FW" -I "$A/fwx/android-extra.apk" -F "$T/resources.ap_" \
  -m -J "$T/generated-sources/r" --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" \
  --output-text-symbols "$T" 2> >(grep -v 'entry index(.*) is beyond type entryCount\|entry count inconsistent' >&2)
rm "$T/generated-sources/r/${APP_PKG//.//}/R.java"    # the app keeps its hand-written R

# 4. Every id in the hand-written R.java must be the one aapt gave.
awk 'FNR==NR { id[$2 "/" $3] = $4; next }
     match($0, /class [A-Za-z_]+/) { type = substr($0, RSTART + 6, RLENGTH - 6) }
     { s = $0; while (match(s, /int [A-Za-z0-9_]+ *= *0x[0-9a-fA-F]+/)) {
         f = substr(s, RSTART + 4, RLENGTH - 4); split(f, kv, / *= */); s = substr(s, RSTART + RLENGTH)
         if (id[type "/" kv[1]] != tolower(kv[2])) { printf "R.%s.%s = %s but aapt gave %s\n", type, kv[1], kv[2], id[type "/" kv[1]]; bad = 1 } } }
     END { exit bad }' "$T/R.txt" "src/main/java/${APP_PKG//.//}/R.java"

# 5. Robolectric (4.18.1 reads these three keys; assets come from the apk).
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$APP_PKG
PROPS

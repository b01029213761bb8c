#!/usr/bin/env bash
# Build step run by Maven in generate-sources (see pom.xml):
#  1. unpacks the AndroidX AARs that copy-dependencies put in target/aar and target/aar-test,
#     putting their classes on the main and test class paths;
#  2. links the app's resources with the libraries' ones through Debian's aapt into the
#     resource apk Robolectric loads, and writes the libraries' R classes;
#  3. fails when an id that aapt gave differs from the one in the committed R.java.
set -euo pipefail
base=$1
t=$base/target
app=$base/src/main
fw=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar-x" "$t/generated-sources/r"
mkdir -p "$t/aar-x" "$t/generated-sources/r" "$t/classes" "$t/test-classes"

unpack() { # <aar dir> <classes dir>
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    d=$t/aar-x/$(basename "$aar" .aar)
    mkdir -p "$d"
    unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -e "$j" ]; then unzip -qo "$j" -d "$2"; fi
    done
  done
}
unpack "$t/aar-test" "$t/test-classes"
unpack "$t/aar" "$t/classes"

# aapt 1 does not know the <id name="x"/> form that newer libraries use
find "$t/aar-x" -path '*/res/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)" */>#<item type="id" name="\1"/>#g' {} +

args=(-S "$app/res")
pkgs=()
for aar in "$t"/aar/*.aar; do
  d=$t/aar-x/$(basename "$aar" .aar)
  [ -d "$d/res" ] && args+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$app/AndroidManifest.xml" "${args[@]}" \
  -I "$fw" -F "$t/resources.ap_" -J "$t/generated-sources/r" \
  --extra-packages "$extra"

gen=$t/generated-sources/r/com/torvinor/launcher/R.java
python3 - "$gen" "$app/java/com/torvinor/launcher/R.java" <<'PY'
import re, sys
def ids(path):
    out, cur = {}, None
    for line in open(path, encoding="utf-8"):
        m = re.search(r"class (\w+)", line)
        if m:
            cur = m.group(1)
        m = re.search(r"int (\w+) ?= ?(0x[0-9a-fA-F]+|\d+);", line)
        if m and cur:
            out[cur + "." + m.group(1)] = int(m.group(2), 0)
    return out
made, kept = ids(sys.argv[1]), ids(sys.argv[2])
drift = [f"{k}: aapt {made[k]:#x}, R.java {kept[k]:#x}" for k in kept if k in made and made[k] != kept[k]]
if not set(made) & set(kept):
    sys.exit("aapt gave none of the resources of R.java")
if drift:
    sys.exit("resource ids drifted from R.java:\n" + "\n".join(drift))
PY
rm "$gen"

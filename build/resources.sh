#!/usr/bin/env bash
# Build step called by Maven (antrun): puts every AAR's classes on the class path and runs
# Debian's aapt over the app's res merged with the AARs' res, making the R classes and the
# resource package that Robolectric loads. "main" runs in generate-sources, "test" in
# generate-test-sources (test-only AARs go into test-classes).
set -euo pipefail
mode=${1:-main}
T=target
GEN=${GEN:-$T}
FW=/usr/share/android-framework-res/framework-res.apk

explode() { # $1 aar dir, $2 classes dir, $3 unpack dir
  mkdir -p "$3" "$2"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    [ "$mode" = test ] && [ -e "$T/aar/$name.aar" ] && continue
    x="$3/$name"
    if [ ! -d "$x" ]; then mkdir -p "$x"; unzip -qo "$aar" -d "$x"; fi
    for jar in "$x"/classes.jar "$x"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qo "$jar" -d "$2" -x 'META-INF/*'
    done
  done
  return 0
}

if [ "$mode" = test ]; then
  explode "$T/aar-test" "$T/test-classes" "$T/aar-x-test"
  mkdir -p "$T/test-classes/com/android/tools"
  cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.ixravio.cameracapture.production
PROPS
  exit 0
fi

[ "$mode" = main ] && explode "$T/aar" "$T/classes" "$T/aar-x"

# AAR res folders, rewritten for aapt1 on a copy.
[ "$mode" = main ] && { rm -rf "$T/aar-res"; mkdir -p "$T/aar-res"; }
sargs=(); pkgs=()
for x in "$T"/aar-x/*/; do
  name=$(basename "$x")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)
  if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
    [ "$mode" = main ] && cp -r "$x/res" "$T/aar-res/$name" && find "$T/aar-res/$name" -name '*.xml' -exec sed -i -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' -e 's/<attr name="android:lStar"\s*\/>/<attr format="float" name="android_lStar"\/>/' {} +
    sargs+=(-S "$T/aar-res/$name")
    [ -n "$pkg" ] && pkgs+=("$pkg")
  fi
done

# public.xml: pin each resource that a hand-written R class gives a value and res defines.
mkdir -p "$GEN/res-gen/values"
python3 - "$GEN/res-gen/values" <<'PY'
import glob, os, re, sys
out = sys.argv[1]
vals = {}
for f in glob.glob('src/main/java/com/ixravio/ion/**/R.java', recursive=True):
    kind = None
    for line in open(f):
        m = re.search(r'class (\w+) \{', line)
        if m: kind = m.group(1)
        m = re.search(r'(\w+) = (0x7f[0-9a-f]{6}|21\d{8});', line)
        if m and kind not in ('attr', 'anim', 'styleable'): vals[(kind, m.group(1))] = '0x%08x' % int(m.group(2), 0)
defined = set()
for path in glob.glob('src/main/res/*/*'):
    folder = os.path.basename(os.path.dirname(path)).split('-')[0]
    if folder == 'values':
        for t, n in re.findall(r'<(\w+)[^>]*\bname="([^"]+)"', open(path).read()):
            if t == 'item':
                m = re.search(r'<item[^>]*type="(\w+)"[^>]*name="%s"' % re.escape(n), open(path).read())
                t = m.group(1) if m else t
            t = {'string-array': 'array', 'integer-array': 'array'}.get(t, t)
            defined.add((t, n.replace('.', '_')))
    else:
        defined.add((folder, os.path.basename(path).split('.')[0]))
ids = sorted(n for (t, n) in vals if t == 'id')
with open(os.path.join(out, 'ids.xml'), 'w') as f:
    f.write('<resources>\n' + ''.join('  <item type="id" name="%s"/>\n' % n for n in ids) + '</resources>\n')
with open(os.path.join(out, 'public.xml'), 'w') as f:
    f.write('<resources>\n')
    for (t, n), v in sorted(vals.items(), key=lambda kv: kv[1]):
        if t == 'id' or (t, n) in defined:
            f.write('  <public type="%s" name="%s" id="%s"/>\n' % (t, n, v))
    f.write('</resources>\n')
PY

rm -rf "$GEN/generated-sources/r"; mkdir -p "$GEN/generated-sources/r"
extra=$(IFS=:; echo "${pkgs[*]}")
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m -J "$GEN/generated-sources/r" -M src/main/AndroidManifest.xml \
  -S "$GEN/res-gen" -S src/main/res "${sargs[@]}" --auto-add-overlay \
  ${extra:+--extra-packages "$extra"} -I "$FW" "${assets[@]}" -F "$GEN/resources.ap_"

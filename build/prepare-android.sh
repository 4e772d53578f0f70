#!/usr/bin/env bash
# Android build step run by Maven in generate-sources (see pom.xml):
# unpacks the AARs that maven-dependency-plugin copied to target/aars, puts their classes on the
# class paths, links the app's resources with Debian's aapt v1 and writes the R classes.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes" "$target/aar" "$target/generated-sources/r"
: > "$target/empty-hosts"

# Unpacks each AAR of $1 and copies its classes.jar and libs/*.jar contents into $2.
unpack() {
    local kind=$1 classes=$2 aar name out jar
    for aar in "$target/aars/$kind"/*.aar; do
        [ -e "$aar" ] || continue
        name=$(basename "$aar" .aar)
        out="$target/aar/$kind/$name"
        if [ ! -d "$out" ] || [ "$aar" -nt "$out" ]; then
            rm -rf "$out"
            mkdir -p "$out"
            unzip -q -o "$aar" -d "$out"
            for jar in "$out/classes.jar" "$out"/libs/*.jar; do
                if [ -e "$jar" ]; then
                    unzip -q -o "$jar" -x 'META-INF/*' -d "$classes" || [ $? -eq 11 ]
                fi
            done
        fi
    done
}
unpack main "$target/classes"
unpack test "$target/test-classes"

# aapt v1 rejects some syntax in the libraries' resources: rewrite the unpacked copies.
python3 - "$target/aar/main" <<'PY'
import os, re, sys
for root, _, files in os.walk(sys.argv[1]):
    if '/res/' not in root + '/':
        continue
    for f in files:
        if not f.endswith('.xml'):
            continue
        p = os.path.join(root, f)
        s = open(p, encoding='utf-8').read()
        t = s
        if os.path.basename(root).startswith('values'):
            t = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', t)
            t = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"\s*/>', r'<attr name="\1"/>', t)
            t = re.sub(r'<attr name="(android:[^"]+)" format="[^"]*"\s*/>', r'<attr name="\1"/>', t)
        else:
            t = re.sub(r'"@id/', '"@+id/', t)
        if t != s:
            open(p, 'w', encoding='utf-8').write(t)
PY

resdirs=(-S src/main/res)
for dir in "$target/aar/main"/*/res; do
    if [ -d "$dir" ]; then resdirs+=(-S "$dir"); fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
    "${resdirs[@]}" -J "$target/generated-sources/r" --output-text-symbols "$target" \
    -F "$target/resources.ap_"

# One R class per library package, holding only that library's symbols with the app's ids.
# androidx.cardview and androidx.recyclerview keep their R.java in src/main/java.
python3 - "$target" <<'PY'
import os, re, sys
target = sys.argv[1]
ids = {}
for line in open(os.path.join(target, 'R.txt')):
    m = re.match(r'(int(?:\[\])?) (\w+) (\w+) (.*)', line.strip())
    if m:
        ids[(m.group(2), m.group(3))] = (m.group(1), m.group(4))
kept = {'androidx.cardview', 'androidx.recyclerview', 'com.brarifen.mfa'}
packages = {}
base = os.path.join(target, 'aar', 'main')
for name in sorted(os.listdir(base)):
    rtxt = os.path.join(base, name, 'R.txt')
    manifest = os.path.join(base, name, 'AndroidManifest.xml')
    if not os.path.exists(rtxt) or not os.path.exists(manifest):
        continue
    package = re.search(r'package="([^"]+)"', open(manifest, encoding='utf-8').read()).group(1)
    if package in kept:
        continue
    symbols = packages.setdefault(package, set())
    for line in open(rtxt):
        parts = line.split()
        if len(parts) >= 3 and (parts[1], parts[2]) in ids:
            symbols.add((parts[1], parts[2]))
for package, symbols in packages.items():
    if not symbols:
        continue
    types = {}
    for kind, name in sorted(symbols):
        types.setdefault(kind, []).append(name)
    out = ['package %s;' % package, '', 'public final class R {']
    for kind, names in types.items():
        out.append('    public static final class %s {' % kind)
        for name in names:
            jtype, value = ids[(kind, name)]
            if jtype == 'int[]':
                value = value.replace('{', '{ ').replace('}', ' }')
            out.append('        public static final %s %s = %s;' % (jtype, name, value))
        out.append('    }')
    out.append('}')
    folder = os.path.join(target, 'generated-sources', 'r', *package.split('.'))
    os.makedirs(folder, exist_ok=True)
    open(os.path.join(folder, 'R.java'), 'w').write('\n'.join(out) + '\n')
PY

#!/usr/bin/env bash
# Developer check without Maven: makes R from the current resources into a private folder, compiles the
# whole tree (src/main/java, stubs/java) with javac and prints only the errors in the given path prefixes.
# Needs one `mvn compile` before (target/aars, target/cp.txt). Usage: build/check.sh com/valvavan/skydroid/auth ...
set -u
cd "$(dirname "$0")/.."
base=$PWD
[ -f target/cp.txt ] || mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/cp.txt >/dev/null
out=$(mktemp -d /tmp/check.XXXXXX)
res_args=(); pk=(ly.img.android)
for d in target/aar/*/; do
  if [ -d "$d/res" ]; then res_args+=(-S "$d/res"); pk+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
done
extra=$(printf '%s\n' "${pk[@]}" | sort -u | grep -v '^com.valvavan.skydroid$' | paste -sd:)
mkdir -p "$out/r" "$out/classes"
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$out/r" --extra-packages "$extra" > "$out/aapt.txt" 2>&1 \
  || { echo "== aapt failed:"; grep -v 'nothing matches overlay' "$out/aapt.txt" | head -40; }
rm -f "$out/r/valvavan/api/R.java"
# Leave out the files that pom.xml's <excludes> leaves out (except the whole-folder lines of parts still coming in).
{ find src/main/java stubs/java "$out/r" -name '*.java' 2>/dev/null; } | python3 -c '
import re, sys
pom = open("pom.xml").read()
parts = {"com/valvavan/skydroid/**", "com/valvavan/skydroid/upload/**", "com/valvavan/skydroid/edit/**", "com/bumptech/**", "ly/img/**"}
globs = [p for p in re.findall(r"<exclude>([^<]+)</exclude>", pom) if p not in parts]
pats = [re.compile(re.escape(p).replace(r"\*\*", ".*").replace(r"\*", "[^/]*") + "$") for p in globs]
for line in sys.stdin:
    rel = re.sub(r"^(src/main/java|stubs/java)/", "", line.strip())
    if not any(p.match(rel) for p in pats):
        print(line.strip())
' > "$out/files.txt"
javac -nowarn -Xmaxerrs 100000 -encoding UTF-8 -source 8 -target 8 -d "$out/classes" \
  -cp "target/classes:$(cat target/cp.txt)" -processorpath "$(tr ':' '\n' < target/cp.txt | grep lombok | head -1)" \
  @"$out/files.txt" > "$out/javac.txt" 2>&1
echo "all errors: $(grep -c ': error:' "$out/javac.txt") (full log $out/javac.txt)"
if [ $# -gt 0 ]; then
  pat=$(printf '%s\n' "$@" | sed 's#^#^(src/main/java|stubs/java)/#' | paste -sd'|')
  awk -v pat="$pat" '/: error:/{show = ($0 ~ pat)} show' "$out/javac.txt" | head -${MAXLINES:-400}
  echo "errors in given paths: $(grep -E ': error:' "$out/javac.txt" | grep -cE "$pat")"
fi

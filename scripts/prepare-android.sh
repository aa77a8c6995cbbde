#!/usr/bin/env bash
# Opens the AARs that the pom copied, unpacks their classes into the build's output folders and
# makes R (com.equiis.collaborator.R and each library's R) and resources.ap_ with Debian's aapt.
set -euo pipefail
target=$(realpath "${1:-target}")
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes"
open_aars() { # folder, output folder for classes
  for aar in "$1"/*.aar; do
    dir=${aar%.aar}
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir" && (cd "$dir" && jar xf "../$(basename "$aar")")
    fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then (cd "$2" && jar xf "$jar"); fi
    done
  done
}
stamp="$target/aars/.opened"
if [ ! -f "$stamp" ] || [ -n "$(find "$target/aars" "$target/test-aars" -name '*.aar' -newer "$stamp")" ]; then
  open_aars "$target/aars" "$target/classes"
  open_aars "$target/test-aars" "$target/test-classes"
  rm -rf "$target/classes/META-INF" "$target/test-classes/META-INF"
  touch "$stamp"
fi
res=() packages=()
for dir in "$target"/aars/*/; do
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
out="$target/generated-sources/r"
rm -rf "$out" "$target/r-app" && mkdir -p "$out" "$target/r-app"
common=(package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -I "$framework")
[ -d src/main/assets ] && common+=(-A src/main/assets)
# The libraries' R classes are not final, as their compiled classes expect.
aapt "${common[@]}" --non-constant-id -J "$out" --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$target/resources.ap_"
# The app's own R keeps constant ids, for its switch statements; the same inputs give the same ids.
aapt "${common[@]}" -J "$target/r-app"
cp "$target/r-app/com/equiis/collaborator/R.java" "$out/com/equiis/collaborator/R.java"

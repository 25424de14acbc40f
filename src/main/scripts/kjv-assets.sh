#!/usr/bin/env bash
# Build step, run before aapt: target/assets is a copy of src/main/assets plus every KJV chapter of the 66 books
# of bible/protestant_books.json that src/main/assets lacks, written from Debian's bible-kjv (the program `bible`)
# in the chapter format that Translation reads. The shipped chapters, with their headings and notes, win.
set -e
out=target/assets
rm -rf $out
mkdir -p $out
cp -r src/main/assets/. $out/
grep -o '^"[^"]*"' src/main/assets/bible/protestant_books.json | tr -d '"' | while read -r book; do
    dir=$out/kjv/$(echo "${book// /}" | tr '[:upper:]' '[:lower:]')
    number=$(grep "^\"$book\":" src/main/assets/bible/protestant_books.json | grep -o '"number":[0-9]*' | cut -d: -f2)
    chapters=$(grep "^\"$book\":" src/main/assets/bible/verses.json | grep -o '{"[0-9]*"' | wc -l)
    mkdir -p $dir
    for ((c = 1; c <= chapters; c++)); do
        [ -f $dir/$c.json ] && continue
        bible -l0 "${book// /} $c:1-200" | awk -v id=$((number * 1000000 + c * 1000)) '
            /^[^ ]/ { title = $0 }
            /^  [0-9]+ / {
                v = $1; sub(/^  [0-9]+ /, ""); gsub(/\\/, "\\\\"); gsub(/"/, "\\\"")
                printf "%s{\"verse_id\":%d,\"verse\":%d,\"paragraph\":%d,\"section_id\":1,\"section_title\":\"%s\",\"content\":\"%s\"}", \
                    (n++ ? ",\n" : "{\"scriptures\":{\n\"scriptures\":[\n"), id + v, v, v, title, $0
            }
            END { print "],\n\"x_refs\":{},\n\"foot_notes\":{}\n}}" }' > $dir/$c.json
    done
done

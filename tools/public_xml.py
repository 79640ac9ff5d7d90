#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml: each resource that res/ ships gets the id R.java names.

aapt refuses a public entry whose resource does not exist, so only shipped resources are listed;
it checks them before it reads the layouts' @+id, so values/ids.xml declares those ids.
Run it from the project's root after adding or removing a resource.
"""
import glob, os, re

RES = "src/main/res"
r_java = open("src/main/java/com/peldetia/ffdog/R.java", encoding="utf-8").read()
ids = {}
for block in re.finditer(r"static final class (\w+) \{(.*?)\n\t\}", r_java, re.S):
	kind = block.group(1)
	if kind == "styleable":
		continue
	for name, value in re.findall(r"int\s+(\w+)\s*=\s*(0x[0-9a-fA-F]+)", block.group(2)):
		ids[(kind, name)] = value

shipped = set()
for path in glob.glob(RES + "/*/*"):
	folder = os.path.basename(os.path.dirname(path)).split("-")[0]
	name = os.path.basename(path).split(".")[0]
	if folder in ("layout", "menu", "drawable"):
		shipped.add((folder, name))
	if path.endswith(".xml") and os.path.basename(path) not in ("public.xml", "ids.xml"):
		text = open(path, encoding="utf-8").read()
		shipped.update(("id", n) for n in re.findall(r'@\+id/(\w+)', text))
		if folder == "values":
			for tag, n in re.findall(r'<(string|color|style|attr|string-array|dimen)\s+name="([\w.]+)"', text):
				shipped.add((tag, n))
			shipped.update(("id", n) for n in re.findall(r'<item\s+type="id"\s+name="(\w+)"', text))

layout_ids = sorted(n for kind, n in shipped if kind == "id")
open(RES + "/values/ids.xml", "w", encoding="utf-8").write('<?xml version="1.0" encoding="utf-8"?>\n'
	+ "<!-- Written by tools/public_xml.py: the ids the layouts and menus name. -->\n<resources>\n"
	+ "".join('\t<item type="id" name="%s" />\n' % n for n in layout_ids) + "</resources>\n")

lines = ['<?xml version="1.0" encoding="utf-8"?>', "<!-- Written by tools/public_xml.py from R.java: do not edit. -->", "<resources>"]
for (kind, name), value in sorted(ids.items(), key=lambda kv: kv[1]):
	if (kind, name) in shipped:
		lines.append('\t<public type="%s" name="%s" id="%s" />' % (kind, name, value))
lines.append("</resources>")
open(RES + "/values/public.xml", "w", encoding="utf-8").write("\n".join(lines) + "\n")

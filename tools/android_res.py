#!/usr/bin/env python3
"""Build step (generate-sources): puts the AAR libraries' classes on the class paths and compiles
the app's res/ together with theirs using Debian's aapt.

  python3 tools/android_res.py <target dir>

- target/aar/main/*.aar: classes.jar and libs/*.jar unpacked into target/classes;
  target/aar/test/*.aar: into target/test-classes.
- aapt writes kr.co.cytevik.R into target/generated-sources/r and the resource table into
  target/resources.ap_ (Robolectric reads it through test_config.properties).
- Each library gets an R whose nested classes extend the app's, since compiled library code reads
  its R fields with getstatic. The hand-written R classes under src/main/java get none.
"""
import glob
import os
import re
import subprocess
import sys
import zipfile

APP = 'kr.co.cytevik'
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
HAND_WRITTEN = {'androidx.recyclerview', 'androidx.lifecycle.runtime', 'com.talbemex.dms', APP}

target = sys.argv[1]
gen = os.path.join(target, 'generated-sources', 'r')


def unpack(kind, classes):
    libs = []
    for aar in sorted(glob.glob(os.path.join(target, 'aar', kind, '*.aar'))):
        out = os.path.join(target, 'aar', 'x', os.path.basename(aar)[:-4])
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
        for jar in [os.path.join(out, 'classes.jar')] + glob.glob(os.path.join(out, 'libs', '*.jar')):
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    z.extractall(classes, [n for n in z.namelist() if n != 'META-INF/MANIFEST.MF'])
        libs.append(out)
    return libs


def aapt1_syntax(res):
    """Rewrites what Debian's aapt 1 cannot read in a library's values: <id> tags, and android:
    attributes given a format, listed twice in one declare-styleable, or newer than aapt knows."""
    for path in glob.glob(os.path.join(res, 'values*', '*.xml')):
        with open(path, encoding='utf-8') as f:
            text = f.read()
        fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        fixed = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', fixed)
        # android:lStar is API 31, past the framework aapt knows: a local attr keeps its R field name
        fixed = fixed.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')

        def dedupe(m):
            seen = set()

            def once(a):
                if a.group(1) in seen:
                    return ''
                seen.add(a.group(1))
                return a.group(0)
            return re.sub(r'<attr name="(android:[^"]+)"\s*/>', once, m.group(0))
        fixed = re.sub(r'<declare-styleable.*?</declare-styleable>', dedupe, fixed, flags=re.S)
        if fixed != text:
            with open(path, 'w', encoding='utf-8') as f:
                f.write(fixed)


libs = unpack('main', os.path.join(target, 'classes'))
for lib in libs:
    aapt1_syntax(os.path.join(lib, 'res'))
unpack('test', os.path.join(target, 'test-classes'))

os.makedirs(gen, exist_ok=True)
cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', 'src/main/AndroidManifest.xml',
       '-I', FRAMEWORK, '-J', gen, '-F', os.path.join(target, 'resources.ap_'), '-S', 'src/main/res']
for lib in libs:
    if os.path.isdir(os.path.join(lib, 'res')):
        cmd += ['-S', os.path.join(lib, 'res')]
if os.path.isdir('src/main/assets'):
    cmd += ['-A', 'src/main/assets']
subprocess.run(cmd, check=True)

r_path = os.path.join(gen, *APP.split('.'), 'R.java')
with open(r_path, encoding='utf-8') as f:
    app_r = f.read().replace('public static final class', 'public static class')
with open(r_path, 'w', encoding='utf-8') as f:
    f.write(app_r)
types = re.findall(r'public static class (\w+)', app_r)

for lib in libs:
    manifest = os.path.join(lib, 'AndroidManifest.xml')
    if not os.path.exists(manifest):
        continue
    with open(manifest, encoding='utf-8') as f:
        package = re.search(r'package="([^"]+)"', f.read()).group(1)
    if package in HAND_WRITTEN:
        continue
    body = ''.join(f'    public static final class {t} extends {APP}.R.{t} {{}}\n' for t in types)
    os.makedirs(os.path.join(gen, *package.split('.')), exist_ok=True)
    with open(os.path.join(gen, *package.split('.'), 'R.java'), 'w', encoding='utf-8') as f:
        f.write(f'package {package};\n\npublic final class R {{\n{body}}}\n')

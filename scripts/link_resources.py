#!/usr/bin/env python3
"""Links the app's and the libraries' Android resources with Debian's aapt2, run by Maven.

- unpacks each AAR of target/aars (target/test-aars) and its classes.jar into target/classes
  (target/test-classes), since Maven puts no AAR on a class path;
- makes the libraries' res link with aapt2 10 and framework-res.apk (API 29): material's <macro>s
  inlined, folders qualified -v30 and higher dropped, core's android:lStar made a local attr;
- links them with src/main/res into target/resources.ap_ and the R classes (final ids) into
  target/generated-sources/r, the ids of the given androidx/recyclerview/R.java pinned;
- tells Robolectric where the linked resources are (com/android/tools/test_config.properties).
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

BASE = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(BASE, 'target')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
MANIFEST = os.path.join(BASE, 'src', 'main', 'AndroidManifest.xml')
APP_RES = os.path.join(BASE, 'src', 'main', 'res')
ASSETS = os.path.join(BASE, 'src', 'main', 'assets')
GIVEN_R = os.path.join(BASE, 'src', 'main', 'java', 'androidx', 'recyclerview', 'R.java')
GIVEN_R_PACKAGE = 'androidx.recyclerview'
AAPT2 = 'aapt2'


def run(*args):
    subprocess.run(args, check=True)


def extract_jar(jar_path, classes_dir):
    with zipfile.ZipFile(jar_path) as jar:
        for name in jar.namelist():
            if name.endswith('/') or name.startswith('META-INF/') or name == 'module-info.class':
                continue
            jar.extract(name, classes_dir)


def unpack_aars(aar_dir, classes_dir):
    """Returns [(name, unpacked folder)] for each AAR."""
    result = []
    if not os.path.isdir(aar_dir):
        return result
    for aar in sorted(os.listdir(aar_dir)):
        if not aar.endswith('.aar'):
            continue
        name = aar[:-4]
        out_dir = os.path.join(TARGET, 'aar', name)
        stamp = os.path.join(out_dir, '.unpacked')
        if not os.path.exists(stamp) or not os.path.isdir(classes_dir):
            shutil.rmtree(out_dir, ignore_errors=True)
            os.makedirs(out_dir)
            with zipfile.ZipFile(os.path.join(aar_dir, aar)) as zf:
                zf.extractall(out_dir)
            for jar in [os.path.join(out_dir, 'classes.jar')] + [
                    os.path.join(out_dir, 'libs', j) for j in
                    (os.listdir(os.path.join(out_dir, 'libs')) if os.path.isdir(os.path.join(out_dir, 'libs')) else [])]:
                if os.path.exists(jar):
                    extract_jar(jar, classes_dir)
            open(stamp, 'w').close()
        result.append((name, out_dir))
    return result


def package_of(aar_folder):
    with open(os.path.join(aar_folder, 'AndroidManifest.xml'), encoding='utf-8') as f:
        return re.search(r'package="([^"]+)"', f.read()).group(1)


MACRO = re.compile(r'<macro\s+name="([^"]+)"\s*>(.*?)</macro>\s*', re.S)
MACRO_REF = re.compile(r'@macro/([A-Za-z0-9_.]+)')
VERSION_QUALIFIER = re.compile(r'-v(\d+)(-|$)')


def collect_macros(res_dirs):
    macros = {}
    for res in res_dirs:
        for folder in os.listdir(res):
            if not folder.startswith('values'):
                continue
            for xml in os.listdir(os.path.join(res, folder)):
                with open(os.path.join(res, folder, xml), encoding='utf-8') as f:
                    for m in MACRO.finditer(f.read()):
                        macros[m.group(1)] = m.group(2).strip()

    def resolve(value):
        return MACRO_REF.sub(lambda m: resolve(macros[m.group(1)]), value)
    return {k: resolve(v) for k, v in macros.items()}


def prepare_library_res(src_res, dst_res, macros):
    """Copies a library's res, rewritten so that aapt2 10 links it."""
    shutil.rmtree(dst_res, ignore_errors=True)
    for folder in os.listdir(src_res):
        v = VERSION_QUALIFIER.search(folder)
        if v and int(v.group(1)) >= 30:
            continue
        os.makedirs(os.path.join(dst_res, folder))
        for name in os.listdir(os.path.join(src_res, folder)):
            src = os.path.join(src_res, folder, name)
            dst = os.path.join(dst_res, folder, name)
            if not name.endswith('.xml'):
                shutil.copyfile(src, dst)
                continue
            with open(src, encoding='utf-8') as f:
                text = f.read()
            text = MACRO.sub('', text)
            text = MACRO_REF.sub(lambda m: macros[m.group(1)], text)
            text = text.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
            text = re.sub(r'\s+android:lStar="[^"]*"', '', text)
            with open(dst, 'w', encoding='utf-8') as f:
                f.write(text)


def stable_ids(path):
    """Pins the ids of the given androidx/recyclerview/R.java in the linked resource table."""
    with open(GIVEN_R, encoding='utf-8') as f:
        text = f.read()
    lines = []
    for cls, body in re.findall(r'class (\w+) \{(.*?)\n    \}', text, re.S):
        if cls == 'styleable':
            continue
        for name, value in re.findall(r'int (\w+) = (\d+);', body):
            lines.append('%s:%s/%s = 0x%08x' % ('net.mimevex.android.gunsafe', cls, name, int(value)))
    with open(path, 'w') as f:
        f.write('\n'.join(lines) + '\n')


def main():
    classes = os.path.join(TARGET, 'classes')
    test_classes = os.path.join(TARGET, 'test-classes')
    libs = unpack_aars(os.path.join(TARGET, 'aars'), classes)
    unpack_aars(os.path.join(TARGET, 'test-aars'), test_classes)

    flat_dir = os.path.join(TARGET, 'flat')
    os.makedirs(flat_dir, exist_ok=True)
    lib_res = [(n, os.path.join(d, 'res')) for n, d in libs if os.path.isdir(os.path.join(d, 'res'))]
    macros = collect_macros([r for _, r in lib_res])
    flats = []
    for name, res in lib_res:
        flat = os.path.join(flat_dir, name + '.zip')
        if not os.path.exists(flat):
            fixed = os.path.join(TARGET, 'lib-res', name)
            prepare_library_res(res, fixed, macros)
            run(AAPT2, 'compile', '--dir', fixed, '-o', flat)
        flats.append(flat)
    app_flat = os.path.join(flat_dir, 'app.zip')
    if os.path.exists(app_flat):
        os.remove(app_flat)
    run(AAPT2, 'compile', '--dir', APP_RES, '-o', app_flat)

    packages = sorted({package_of(d) for _, d in libs} - {GIVEN_R_PACKAGE})
    ids = os.path.join(TARGET, 'stable-ids.txt')
    stable_ids(ids)
    r_dir = os.path.join(TARGET, 'generated-sources', 'r')
    shutil.rmtree(r_dir, ignore_errors=True)
    os.makedirs(r_dir)
    apk = os.path.join(TARGET, 'resources.ap_')
    cmd = [AAPT2, 'link', '-I', FRAMEWORK, '--manifest', MANIFEST, '--auto-add-overlay',
           '--stable-ids', ids, '--extra-packages', ':'.join(packages), '--java', r_dir,
           '-A', ASSETS, '-o', apk]
    for flat in flats + [app_flat]:
        cmd += ['-R', flat]
    run(*cmd)

    config_dir = os.path.join(test_classes, 'com', 'android', 'tools')
    os.makedirs(config_dir, exist_ok=True)
    with open(os.path.join(config_dir, 'test_config.properties'), 'w') as f:
        f.write('android_resource_apk=%s\n' % apk)
        f.write('android_merged_manifest=%s\n' % MANIFEST)
        f.write('android_merged_assets=%s\n' % ASSETS)
        f.write('android_custom_package=net.mimevex.android.gunsafe\n')
    return 0


if __name__ == '__main__':
    sys.exit(main())

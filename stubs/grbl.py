#!/usr/bin/env python3
"""Stand-in for a GRBL 0.9 CNC controller (a device, not the real firmware), so that CuScribe can
run without one. It answers on a pseudo-terminal what CuScribe sends, each answer computed from
what it was sent.

    python3 stubs/grbl.py [LINK]

prints the port's path; LINK (such as /dev/ttyACM9) becomes a symlink to it, so that the port list
of the program's window shows it.

The machine it models: its true X steps per mm is 80 whatever $100 says, so a commanded X distance d
moves d*$100/80 true mm, while positions are reported in commanded units. X machine space runs from
-$130 to 0 and homing puts X at -$130 + $27. The walls of a calibration slot stand at true X 4.5875
and 115.7125 mm (111.125 mm apart) from the X home switch; G38.2 stops at the first one in its path.
"""
import os
import pty
import re
import select
import signal
import sys
import time
import tty

TRUE_STEPS_PER_MM = 80.0
WALLS = (4.5875, 4.5875 + 111.125)
DESCRIPTIONS = {10: 'status report mask', 13: 'report inches, bool', 22: 'homing cycle, bool',
                27: 'homing pull-off, mm', 100: 'x, step/mm', 130: 'x max travel, mm'}


class Grbl:
    def __init__(self, master):
        self.master = master
        self.settings = {10: 3.0, 13: 1.0, 22: 1.0, 27: 1.0, 100: 78.0, 130: 200.0}
        self.true_x = self.settings[130]  # true mm from the X home switch
        self.offset = [0.0, 0.0, 0.0]  # work offset in mm, kept like GRBL keeps it in EEPROM

    def reset(self):
        """Opening the port resets the board: position and modal state are lost."""
        self.steps_x, self.y, self.z = 0.0, 0.0, 0.0
        self.inches, self.relative, self.motion = False, False, 0
        self.locked = False  # after a probe fail, until the port is opened again
        self.line = b''
        time.sleep(0.5)
        self.send("Grbl 0.9j ['$' for help]")

    def send(self, text):
        os.write(self.master, (text + '\r\n').encode())

    def mpos(self):
        return [self.steps_x / self.settings[100], self.y, self.z]

    def report(self, mm):
        if self.settings[13]:
            return ','.join('%.4f' % (v / 25.4) for v in mm)
        return ','.join('%.3f' % v for v in mm)

    def move(self, target):
        dx = (target[0] - self.mpos()[0]) * self.settings[100]
        self.steps_x += dx
        self.true_x += dx / TRUE_STEPS_PER_MM
        self.y, self.z = target[1], target[2]

    def receive(self, data):
        for c in data:
            if c == ord('?'):
                if not self.locked:
                    mpos = self.mpos()
                    work = [m - o for m, o in zip(mpos, self.offset)]
                    fields = [',%s:%s' % (name, self.report(value)) for bit, (name, value)
                              in enumerate([('MPos', mpos), ('WPos', work)]) if int(self.settings[10]) >> bit & 1]
                    self.send('<Idle%s>' % ''.join(fields))  # $10 bit 0 asks for MPos, bit 1 for WPos
            elif c == ord('\n'):
                line, self.line = self.line.decode().replace(' ', '').upper(), b''
                if self.locked and line != '$X':
                    continue
                reply = self.dollar(line) if line.startswith('$') else self.gcode(line)
                if reply:
                    self.send(reply)
            elif c != ord('\r'):
                self.line += bytes([c])

    def dollar(self, line):
        if line == '$$':
            for number, value in sorted(self.settings.items()):
                text = '%d' % value if number in (10, 13, 22) else '%.3f' % value
                self.send('$%d=%s (%s)' % (number, text, DESCRIPTIONS[number]))
        elif line == '$X':
            self.send('[Caution: Unlocked]')
        elif line == '$H':
            if not self.settings[22]:
                return 'error: Setting disabled'
            pulloff = self.settings[27]
            self.steps_x = (pulloff - self.settings[130]) * self.settings[100]
            self.true_x = pulloff * self.settings[100] / TRUE_STEPS_PER_MM
            self.y = self.z = -pulloff
        else:
            setting = re.fullmatch(r'\$(\d+)=([-+]?[\d.]+)', line)
            if not setting or int(setting.group(1)) not in self.settings:
                return 'error: Invalid statement'
            try:
                self.settings[int(setting.group(1))] = float(setting.group(2))
            except ValueError:
                return 'error: Bad number format'
        return 'ok'

    def gcode(self, line):
        if not re.fullmatch(r'([A-Z][-+]?[\d.]+)*', line):
            return 'error: Expected command letter'
        try:
            words = [(letter, float(value)) for letter, value in re.findall(r'([A-Z])([-+]?[\d.]+)', line)]
        except ValueError:
            return 'error: Bad number format'
        codes = [value for letter, value in words if letter == 'G']
        values = {letter: value for letter, value in words if letter != 'G'}
        if set(codes) - {0, 1, 4, 10, 20, 21, 38.2, 90, 91} or set(values) - set('XYZFPLN'):
            return 'error: Unsupported statement'
        for code in codes:
            if code in (20, 21):
                self.inches = code == 20
            elif code in (90, 91):
                self.relative = code == 91
            elif code in (0, 1, 38.2):
                self.motion = code
        scale = 25.4 if self.inches else 1.0
        given = [values.get(axis) for axis in 'XYZ']
        start = self.mpos()
        if 4 in codes:
            time.sleep(values.get('P', 0))
        elif 10 in codes:  # G10 P0 L20: the work offset that makes the position read as given
            for i, value in enumerate(given):
                if value is not None:
                    self.offset[i] = start[i] - value * scale
        elif any(value is not None for value in given):
            target = [start[i] if value is None else (start[i] if self.relative else self.offset[i]) + value * scale
                      for i, value in enumerate(given)]
            fraction = 1.0
            if self.motion == 38.2:
                true_end = self.true_x + (target[0] - start[0]) * self.settings[100] / TRUE_STEPS_PER_MM
                hits = [(wall - self.true_x) / (true_end - self.true_x) for wall in WALLS if true_end != self.true_x]
                hits = [hit for hit in hits if 0 < hit <= 1]
                if not hits:
                    self.move(target)
                    self.send('ALARM: Probe fail')
                    self.send('[Reset to continue]')
                    self.locked = True
                    return None
                fraction = min(hits)
            self.move([s + (t - s) * fraction for s, t in zip(start, target)])
            if self.motion == 38.2:
                self.send('[PRB:%s:1]' % self.report(self.mpos()))
        return 'ok'


def main():
    master, slave = pty.openpty()
    tty.setraw(slave)
    path = os.ttyname(slave)
    os.close(slave)
    link = sys.argv[1] if len(sys.argv) > 1 else None
    if link:
        if os.path.lexists(link):
            os.remove(link)
        os.symlink(path, link)
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    print(path, flush=True)
    grbl = Grbl(master)
    poller = select.poll()
    poller.register(master, select.POLLIN)
    opened = False
    try:
        while True:
            events = dict(poller.poll(100)).get(master, 0)
            if events & select.POLLHUP:  # no one has the port open
                opened = False
                time.sleep(0.01)  # short, so that a quick close and reopen is still seen
                continue
            if not opened:
                opened = True
                grbl.reset()
            if events & select.POLLIN:
                try:
                    grbl.receive(os.read(master, 1024))
                except OSError:
                    pass
    finally:
        if link and os.path.islink(link):
            os.remove(link)


if __name__ == '__main__':
    main()

#!/usr/bin/python3
# Stand-in for the maker's four ONNX models (rfdetr_nano_int8, rtmpose_t_fp16, osnet_x1_0, yunet_face), which
# can't be had. Writes models with the same input and output names and layouts that Detector, PoseEstimator,
# ReidFeature and FaceDetector read; every output is computed from the input pixels by ONNX ops (bright figures on
# a darker ground, "bright" = brighter than the frame's mean):
#  - detector: one query per 4-px column (96); a run of bright columns is one person, reported by the run's first
#    column: its box the bright cells under the run, its person logit from the run's peak brightness over the mean
#  - pose: simcc_x / simcc_y per keypoint peak where the column / row brightness mass reaches that keypoint's
#    share (head at the top, ankles at the bottom, left joints on the image right)
#  - ReID: an L2-normalised 8x8x8 RGB histogram of the bright pixels (512-d), so colours tell figures apart
#  - face: per stride s and column band, the band's topmost bright part is a head (about as tall as wide) when it
#    fits the band with nothing bright beside it; reported by the cell it is centred in (one face per head)
# Usage: /usr/bin/python3 stubs/make_models.py <out dir>   (needs Debian's python3-onnx and python3-numpy)
import os, sys
import numpy as np
from onnx import TensorProto, helper, save

class G:
    def __init__(self): self.nodes, self.inits, self.n = [], [], 0
    def c(self, v):
        self.n += 1; name = f"c{self.n}"; v = np.asarray(v)
        t = TensorProto.INT64 if v.dtype.kind in "iu" else TensorProto.FLOAT
        self.inits.append(helper.make_tensor(name, t, v.shape, v.flatten().tolist()))
        return name
    def __call__(self, op, *ins, out=None, **attrs):
        self.n += 1; o = out or f"t{self.n}"
        self.nodes.append(helper.make_node(op, [i if isinstance(i, str) else self.c(i) for i in ins], [o], **attrs))
        return o
    def save(self, path, inputs, outputs):
        m = helper.make_model(helper.make_graph(self.nodes, "standin", inputs, outputs, self.inits),
                              opset_imports=[helper.make_opsetid("", 17)], ir_version=8)
        save(m, path)

def io(name, shape): return helper.make_tensor_value_info(name, TensorProto.FLOAT, shape)
I = lambda v: np.array(v, np.int64)

def grey(g, x, mean, std):  # NCHW normalised -> [N,1,H,W] brightest de-normalised channel
    return g("ReduceMax", g("Add", g("Mul", x, np.reshape(std, (1, 3, 1, 1))), np.reshape(mean, (1, 3, 1, 1))),
             axes=[1], keepdims=1)

def first_last(g, mask, n):  # mask [Q,n] -> first index, last index + 1 of its true entries
    idx = np.arange(n, dtype=np.float32)
    return (g("ReduceMin", g("Where", mask, idx, np.float32(1e4)), axes=[1], keepdims=0),
            g("Add", g("ReduceMax", g("Where", mask, idx, np.float32(-1)), axes=[1], keepdims=0), np.float32(1)))

def detector(path, R=384, C=4):
    g = G(); n = R // C
    y = g("AveragePool", grey(g, "input", [.485, .456, .406], [.229, .224, .225]), kernel_shape=[C, C], strides=[C, C])
    d = g("Reshape", g("Sub", y, g("ReduceMean", y, keepdims=1)), I([n, n]))        # cell brightness - frame mean
    m = g("Cast", g("Greater", d, np.float32(.1)), to=TensorProto.FLOAT)             # bright cells [row, col]
    col = g("ReduceMax", m, axes=[0], keepdims=0)                                   # bright columns
    run = g("CumSum", g("Sub", np.float32(1), col), I(0))                          # run id: dark columns so far
    prev = g("Pad", g("Slice", col, I([0]), I([n - 1])), I([1, 0]))
    start = g("Mul", col, g("Sub", np.float32(1), prev))                           # first column of a run
    same = g("And", g("Equal", g("Unsqueeze", run, I([1])), g("Unsqueeze", run, I([0]))),
             g("Cast", g("Unsqueeze", col, I([0])), to=TensorProto.BOOL))          # [query, col] in the query's run
    x1, x2 = first_last(g, same, n)
    rows = g("Greater", g("MatMul", g("Cast", same, to=TensorProto.FLOAT), g("Transpose", m)), np.float32(0))
    y1, y2 = first_last(g, rows, n)
    peak = g("ReduceMax", g("Mul", g("Cast", same, to=TensorProto.FLOAT), g("ReduceMax", d, axes=[0], keepdims=1)),
             axes=[1], keepdims=0)
    logit = g("Sub", g("Mul", g("Sub", peak, np.float32(.3)), np.float32(8)),
              g("Mul", g("Sub", np.float32(1), start), np.float32(20)))
    box = g("Div", g("Concat", *[g("Unsqueeze", v, I([1])) for v in (
        g("Mul", g("Add", x1, x2), np.float32(.5)), g("Mul", g("Add", y1, y2), np.float32(.5)),
        g("Sub", x2, x1), g("Sub", y2, y1))], axis=1), np.float32(n))
    g("Unsqueeze", g("Clip", box, np.float32(0), np.float32(1)), I([0]), out="dets")
    g("Unsqueeze", g("Concat", *[g("Unsqueeze", v, I([1])) for v in (g("Neg", logit), logit)], axis=1), I([0]),
      out="labels")
    g.save(path, [io("input", [1, 3, R, R])], [io("dets", [1, n, 4]), io("labels", [1, n, 2])])

# COCO-17 keypoints: share of the column / row brightness mass where each one sits
KX = [.5, .55, .45, .6, .4, .75, .25, .85, .15, .9, .1, .65, .35, .65, .35, .65, .35]
KY = [.05, .04, .04, .05, .05, .2, .2, .35, .35, .45, .45, .55, .55, .75, .75, .95, .95]

def pose(path, W=192, H=256, sigma=.05):
    g = G()
    y = grey(g, "input", [123.675, 116.28, 103.53], [58.395, 57.12, 57.375])
    f = g("Relu", g("Sub", y, g("ReduceMean", y, keepdims=1)))                   # brightness above the crop mean
    present = g("Clip", g("Div", g("ReduceMean", f, keepdims=0), np.float32(20)), np.float32(0), np.float32(1))
    def simcc(axis, n, q, out):
        p = g("Reshape", g("ReduceSum", f, I([axis]), keepdims=1), I([n]))       # brightness profile
        cdf = g("Div", g("CumSum", p, I(0)), g("Add", g("ReduceSum", p, keepdims=0), np.float32(1e-6)))
        on = g("Clip", g("Div", p, g("Add", g("Mul", g("ReduceMax", p, keepdims=0), np.float32(.05)),
                                       np.float32(1e-6))), np.float32(0), np.float32(1))
        bins = I(np.arange(2 * n) // 2)                                            # two bins per pixel
        z = g("Div", g("Sub", g("Unsqueeze", g("Gather", cdf, bins), I([0])), np.reshape(q, (17, 1))), np.float32(sigma))
        v = g("Mul", g("Exp", g("Mul", g("Mul", z, z), np.float32(-.5))), g("Mul", g("Gather", on, bins), present))
        g("Unsqueeze", v, I([0]), out=out)
    simcc(2, W, np.float32(KX), "simcc_x"); simcc(3, H, np.float32(KY), "simcc_y")
    g.save(path, [io("input", [1, 3, H, W])], [io("simcc_x", [1, 17, 2 * W]), io("simcc_y", [1, 17, 2 * H])])

def reid(path, W=128, H=256, P=8):
    g = G()
    rgb = g("AveragePool", g("Add", g("Mul", "images", np.reshape([.229, .224, .225], (1, 3, 1, 1))),
                             np.reshape([.485, .456, .406], (1, 3, 1, 1))), kernel_shape=[P, P], strides=[P, P])
    y = g("ReduceMax", rgb, axes=[1], keepdims=1)
    wt = g("Reshape", g("Relu", g("Sub", y, g("ReduceMean", y, axes=[2, 3], keepdims=1))), I([0, -1]))  # [B, cells]
    q = g("Cast", g("Floor", g("Mul", g("Clip", rgb, np.float32(0), np.float32(.999)), np.float32(8))),
          to=TensorProto.INT64)
    b = g("ReduceSum", g("Mul", q, I([64, 8, 1]).reshape(1, 3, 1, 1)), I([1]), keepdims=0)   # RGB bin per cell
    hist = g("ReduceSum", g("Mul", g("OneHot", g("Reshape", b, I([0, -1])), I(512), np.float32([0, 1]), axis=-1),
                             g("Unsqueeze", wt, I([2]))), I([1]), keepdims=0)
    g("Div", hist, g("Add", g("ReduceL2", hist, axes=[1], keepdims=1), np.float32(1e-6)), out="output")
    g.save(path, [io("images", ["B", 3, H, W])], [io("output", ["B", 512])])

def yunet(path):
    g = G()
    y = g("ReduceMax", "input", axes=[1], keepdims=1)                             # BGR 0..255 -> brightness
    f = g("Clip", g("Div", g("Sub", y, g("Add", g("ReduceMean", y, keepdims=1), np.float32(16))), np.float32(32)),
          np.float32(0), np.float32(1))                                           # soft bright mask
    def ramp(t, axis):  # 0, 1, 2 ... along axis 2 (rows) or 3 (columns) of t
        n = g("Cast", g("Slice", g("Shape", t), I([axis]), I([axis + 1])), to=TensorProto.FLOAT)
        return g("Reshape", g("Range", np.float32(0), g("Squeeze", n), np.float32(1)),
                 I([1, 1, -1, 1] if axis == 2 else [1, 1, 1, -1]))
    ok = lambda t, lo, k: g("Clip", g("Mul", g("Sub", t, np.float32(lo)), np.float32(k)), np.float32(0), np.float32(1))
    rows = ramp(y, 2)
    for s in (8, 16, 32):
        # per column band j (2s wide around cell column j), each row's bright share; the band's head is its topmost
        # bright part: as wide as the widest share in the s/2 rows from the top and as tall as wide, it must fit the
        # band, and a 4s band must hold no more over its rows (nothing bright beside it, no wider body in it)
        band = lambda t, k: g("AveragePool", t, kernel_shape=[1, k * s], strides=[1, s], count_include_pad=1,
                              pads=[0, (k - 1) * s // 2, 0, (k - 1) * s // 2])
        p2 = band(f, 2)
        top = g("Cast", g("ArgMax", g("Cast", g("Greater", p2, np.float32(.05)), to=TensorProto.FLOAT), axis=2),
                to=TensorProto.FLOAT)                                             # first bright row of each band
        cap = g("Cast", g("And", g("GreaterOrEqual", rows, top), g("Less", rows, g("Add", top, np.float32(s // 2)))),
                to=TensorProto.FLOAT)
        share = g("ReduceMax", g("Mul", p2, cap), axes=[2], keepdims=1)
        side = g("Mul", share, np.float32(2 * s))
        head = g("Cast", g("And", g("GreaterOrEqual", rows, top), g("Less", rows, g("Add", top, side))),
                 to=TensorProto.FLOAT)
        hsum = lambda t: g("ReduceSum", g("Mul", t, head), I([2]), keepdims=1)
        m2 = g("Add", hsum(p2), np.float32(1e-6))
        whole = g("Div", m2, g("Add", g("Mul", hsum(band(f, 4)), np.float32(2)), np.float32(1e-6)))
        xc = g("Div", hsum(band(g("Mul", f, ramp(y, 3)), 2)), m2)
        yc = g("Add", top, g("Mul", side, np.float32(.5)))
        grid = g("AveragePool", y, kernel_shape=[s, s], strides=[s, s])              # H/s x W/s cells
        cell = g("Cast", g("Equal", ramp(grid, 2), g("Floor", g("Div", yc, np.float32(s)))),
                 to=TensorProto.FLOAT)                                            # the cell row the head is in
        cls = g("Mul", g("Mul", ok(share, .4, 10), ok(share, 1, -20)), cell)
        obj = g("Mul", ok(whole, .7, 5), cell)
        dx = g("Sub", g("Div", xc, np.float32(s)), ramp(cell, 3))
        dy = g("Sub", g("Div", yc, np.float32(s)), ramp(cell, 2))
        lw = g("Mul", g("Log", g("Add", g("Div", side, np.float32(s)), np.float32(1e-3))), cell)
        flat = lambda t, c, out: g("Reshape", g("Transpose", t, perm=[0, 2, 3, 1]), I([1, -1, c]), out=out)
        flat(cls, 1, f"cls_{s}"); flat(obj, 1, f"obj_{s}")
        flat(g("Concat", g("Mul", dx, cell), g("Mul", dy, cell), lw, lw, axis=1), 4, f"bbox_{s}")
    outs = [io(f"{k}_{s}", [1, f"N{s}", 4 if k == "bbox" else 1]) for k in ("cls", "obj", "bbox") for s in (8, 16, 32)]
    g.save(path, [io("input", [1, 3, "H", "W"])], outs)

if __name__ == "__main__":
    out = sys.argv[1] if len(sys.argv) > 1 else "."
    os.makedirs(out, exist_ok=True)
    detector(f"{out}/rfdetr_nano_int8.onnx"); pose(f"{out}/rtmpose_t_fp16.onnx")
    reid(f"{out}/osnet_x1_0.onnx"); yunet(f"{out}/yunet_face.onnx")

[playlist]
File1=http://127.0.0.1:8765/one.ogg
Title1=Remote track one
Length1=2
File2=http://127.0.0.1:8765/two.ogg
Title2=Remote track two
Length2=2
File3=http://127.0.0.1:8765/three.ogg
Title3=Remote track three
Length3=2
NumberOfEntries=3
Version=2
